/*
 * Connects the paid-actions fragment's four label fields to their views in the given root, and
 * detaches them again on unbind.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderPaidActionsFragment_ViewBinding implements Unbinder {
  private OrderPaidActionsFragment target;

  public OrderPaidActionsFragment_ViewBinding(OrderPaidActionsFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not a TextView, so the layout must
    // contain all four labels.
    target.mainLabel = Utils.findRequiredViewAsType(source, R.id.main_label, "field 'mainLabel'", TextView.class);
    target.totalLabel = Utils.findRequiredViewAsType(source, R.id.total_label, "field 'totalLabel'", TextView.class);
    target.dateLabel = Utils.findRequiredViewAsType(source, R.id.date_label, "field 'dateLabel'", TextView.class);
    target.staffMemberLabel = Utils.findRequiredViewAsType(source, R.id.staff_member_label, "field 'staffMemberLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderPaidActionsFragment target = this.target;
    // A second unbind throws, because the target reference is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainLabel = null;
    target.totalLabel = null;
    target.dateLabel = null;
    target.staffMemberLabel = null;
  }
}
