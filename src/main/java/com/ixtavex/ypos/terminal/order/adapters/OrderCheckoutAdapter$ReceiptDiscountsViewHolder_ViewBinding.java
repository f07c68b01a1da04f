/*
 * Binds a receipt discount row's section name, discount name and discount amount labels onto its
 * holder, and nulls them on unbind.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderCheckoutAdapter$ReceiptDiscountsViewHolder_ViewBinding implements Unbinder {
  private OrderCheckoutAdapter.ReceiptDiscountsViewHolder target;

  public OrderCheckoutAdapter$ReceiptDiscountsViewHolder_ViewBinding(OrderCheckoutAdapter.ReceiptDiscountsViewHolder target,
      View source) {
    this.target = target;

    // All three lookups are required, so the row layout must contain section_name, discount_name
    // and discount_amount or construction throws.
    target.sectionName = Utils.findRequiredViewAsType(source, R.id.section_name, "field 'sectionName'", TextView.class);
    target.discountName = Utils.findRequiredViewAsType(source, R.id.discount_name, "field 'discountName'", TextView.class);
    target.discountAmount = Utils.findRequiredViewAsType(source, R.id.discount_amount, "field 'discountAmount'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderCheckoutAdapter.ReceiptDiscountsViewHolder target = this.target;
    // Only the first unbind succeeds; later calls see the null target and throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sectionName = null;
    target.discountName = null;
    target.discountAmount = null;
  }
}
