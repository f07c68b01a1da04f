/*
 * Binds the item name and modifiers text views of one assemble-list row to its holder and clears
 * them on unbind. The lookups throw if either id is missing, and a second unbind throws.
 */
package com.ixtavex.ypos.terminal.order;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class AssembleDialogShower$OrderItemViewHolder_ViewBinding implements Unbinder {
  private AssembleDialogShower.OrderItemViewHolder target;

  public AssembleDialogShower$OrderItemViewHolder_ViewBinding(
      AssembleDialogShower.OrderItemViewHolder target, View source) {
    this.target = target;

    target.orderItemNameLabel = Utils.findRequiredViewAsType(source, R.id.order_item_name, "field 'orderItemNameLabel'", TextView.class);
    target.modifiers = Utils.findRequiredViewAsType(source, R.id.modifiers, "field 'modifiers'", TextView.class);
  }

  @Override
  public void unbind() {
    AssembleDialogShower.OrderItemViewHolder target = this.target;
    // Because target is cleared first, any later unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.orderItemNameLabel = null;
    target.modifiers = null;
  }
}
