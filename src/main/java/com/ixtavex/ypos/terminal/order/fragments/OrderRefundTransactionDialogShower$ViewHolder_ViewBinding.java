/*
 * Connects the views of one refund-dialog row to an OrderRefundTransactionDialogShower.ViewHolder
 * and later detaches them. The constructor looks up each required view by id inside the row view
 * and writes it into the holder's matching field. unbind nulls the same seven fields and drops its
 * own reference to the holder. The constructor must run first, and unbind may run only once,
 * because a second call finds no target and throws.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderRefundTransactionDialogShower$ViewHolder_ViewBinding implements Unbinder {
  private OrderRefundTransactionDialogShower.ViewHolder target;

  public OrderRefundTransactionDialogShower$ViewHolder_ViewBinding(OrderRefundTransactionDialogShower.ViewHolder target,
      View source) {
    this.target = target;

    // findRequiredView throws when the id is missing from the row layout and quotes the field name
    // in the message, so a layout change fails while the row is being bound.
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.transactionLabel = Utils.findRequiredViewAsType(source, R.id.transaction, "field 'transactionLabel'", TextView.class);
    target.dateTimeLabel = Utils.findRequiredViewAsType(source, R.id.date_time, "field 'dateTimeLabel'", TextView.class);
    target.customerAndCashierLabel = Utils.findRequiredViewAsType(source, R.id.customer_and_cashier, "field 'customerAndCashierLabel'", TextView.class);
    target.typeLabel = Utils.findRequiredViewAsType(source, R.id.type, "field 'typeLabel'", TextView.class);
    target.amountLabel = Utils.findRequiredViewAsType(source, R.id.amount, "field 'amountLabel'", TextView.class);
    target.paidStatusIcon = Utils.findRequiredViewAsType(source, R.id.paid_icon, "field 'paidStatusIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    OrderRefundTransactionDialogShower.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.transactionLabel = null;
    target.dateTimeLabel = null;
    target.customerAndCashierLabel = null;
    target.typeLabel = null;
    target.amountLabel = null;
    target.paidStatusIcon = null;
  }
}
