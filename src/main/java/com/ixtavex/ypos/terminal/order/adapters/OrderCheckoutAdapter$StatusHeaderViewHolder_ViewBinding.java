/*
 * Binds the status header holder's order number, type, status and paid-status labels, and releases
 * them on unbind.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderCheckoutAdapter$StatusHeaderViewHolder_ViewBinding implements Unbinder {
  private OrderCheckoutAdapter.StatusHeaderViewHolder target;

  public OrderCheckoutAdapter$StatusHeaderViewHolder_ViewBinding(OrderCheckoutAdapter.StatusHeaderViewHolder target,
      View source) {
    this.target = target;

    // Only the order number is optional: it is null in layouts without order_number_label, while
    // each of the other three labels throws if missing.
    target.orderNumberLabel = Utils.findOptionalViewAsType(source, R.id.order_number_label, "field 'orderNumberLabel'", TextView.class);
    target.orderType = Utils.findRequiredViewAsType(source, R.id.order_type, "field 'orderType'", TextView.class);
    target.orderStatus = Utils.findRequiredViewAsType(source, R.id.order_status, "field 'orderStatus'", TextView.class);
    target.orderPaidStatus = Utils.findRequiredViewAsType(source, R.id.order_paid_status, "field 'orderPaidStatus'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderCheckoutAdapter.StatusHeaderViewHolder target = this.target;
    // A second unbind throws here, because the first set target to null before clearing the
    // holder's fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.orderNumberLabel = null;
    target.orderType = null;
    target.orderStatus = null;
    target.orderPaidStatus = null;
  }
}
