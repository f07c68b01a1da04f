/*
 * Connects the receipt fragment's three stamp fields to their views in the given root and clears
 * them on unbind.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderReceiptFragment_ViewBinding implements Unbinder {
  private OrderReceiptFragment target;

  public OrderReceiptFragment_ViewBinding(OrderReceiptFragment target, View source) {
    this.target = target;

    // Required lookups throw on a missing id, so the layout must contain all three stamps.
    target.paidStamp = Utils.findRequiredView(source, R.id.paid_stamp, "field 'paidStamp'");
    target.refundStamp = Utils.findRequiredView(source, R.id.refund_stamp, "field 'refundStamp'");
    target.partRefundStamp = Utils.findRequiredView(source, R.id.part_refund_stamp, "field 'partRefundStamp'");
  }

  @Override
  public void unbind() {
    OrderReceiptFragment target = this.target;
    // A second unbind throws, because the target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.paidStamp = null;
    target.refundStamp = null;
    target.partRefundStamp = null;
  }
}
