/*
 * Binds a discount row holder to its name and amount TextViews by id when constructed, and clears
 * both on unbind. ButterKnife.bind locates this class through the holder's binary name plus
 * _ViewBinding.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class DiscountDialogShower$DiscountViewHolder_ViewBinding implements Unbinder {
  private DiscountDialogShower.DiscountViewHolder target;

  public DiscountDialogShower$DiscountViewHolder_ViewBinding(
      DiscountDialogShower.DiscountViewHolder target, View source) {
    this.target = target;

    target.discountName = Utils.findRequiredViewAsType(source, R.id.discount_name, "field 'discountName'", TextView.class);
    target.discountAmount = Utils.findRequiredViewAsType(source, R.id.discount_amount, "field 'discountAmount'", TextView.class);
  }

  @Override
  public void unbind() {
    DiscountDialogShower.DiscountViewHolder target = this.target;
    // A second unbind throws, since the first one already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.discountName = null;
    target.discountAmount = null;
  }
}
