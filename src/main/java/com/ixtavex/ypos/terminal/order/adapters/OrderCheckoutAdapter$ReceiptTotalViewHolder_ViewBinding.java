/*
 * Binds the receipt totals block onto its holder: subtotal, surcharge, service fee, rounding,
 * total and remaining amounts, plus optional tips, remaining label and points lines. Required
 * views throw if absent, while optional ones are left null, which lets the holder bind layouts
 * that lack those rows.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderCheckoutAdapter$ReceiptTotalViewHolder_ViewBinding implements Unbinder {
  private OrderCheckoutAdapter.ReceiptTotalViewHolder target;

  public OrderCheckoutAdapter$ReceiptTotalViewHolder_ViewBinding(OrderCheckoutAdapter.ReceiptTotalViewHolder target,
      View source) {
    this.target = target;

    target.subtotalAmount = Utils.findRequiredViewAsType(source, R.id.subtotalAmount, "field 'subtotalAmount'", TextView.class);
    // Optional: tipsAmount is null when the layout has no tipsAmount view, so any code using it
    // must check for null.
    target.tipsAmount = Utils.findOptionalViewAsType(source, R.id.tipsAmount, "field 'tipsAmount'", TextView.class);
    // Each label and its amount come from separate ids, such as surcharge and surchargeAmount, and
    // both are required.
    target.surchargeLabel = Utils.findRequiredViewAsType(source, R.id.surcharge, "field 'surchargeLabel'", TextView.class);
    target.surchargeAmount = Utils.findRequiredViewAsType(source, R.id.surchargeAmount, "field 'surchargeAmount'", TextView.class);
    target.feeLabel = Utils.findRequiredViewAsType(source, R.id.serviceFee, "field 'feeLabel'", TextView.class);
    target.feeAmount = Utils.findRequiredViewAsType(source, R.id.serviceFeeAmount, "field 'feeAmount'", TextView.class);
    // Here the plain id rounding holds the amount and roundingLabel holds the label, unlike
    // surcharge and serviceFee, where the plain id is the label.
    target.roundingAmount = Utils.findRequiredViewAsType(source, R.id.rounding, "field 'roundingAmount'", TextView.class);
    target.roundingLabel = Utils.findRequiredViewAsType(source, R.id.roundingLabel, "field 'roundingLabel'", TextView.class);
    target.totalAmount = Utils.findRequiredViewAsType(source, R.id.totalAmount, "field 'totalAmount'", TextView.class);
    target.remainingAmount = Utils.findRequiredViewAsType(source, R.id.remainingAmount, "field 'remainingAmount'", TextView.class);
    // The remaining label and all four points views are optional and may be null, unlike
    // remainingAmount just above, which is required.
    target.remainingLabel = Utils.findOptionalViewAsType(source, R.id.remainingLabel, "field 'remainingLabel'", TextView.class);
    target.pointsSpentLabel = Utils.findOptionalViewAsType(source, R.id.pointsSpentLabel, "field 'pointsSpentLabel'", TextView.class);
    target.pointsSpentAmount = Utils.findOptionalViewAsType(source, R.id.pointsSpent, "field 'pointsSpentAmount'", TextView.class);
    target.pointsEarnedLabel = Utils.findOptionalViewAsType(source, R.id.pointsEarnedLabel, "field 'pointsEarnedLabel'", TextView.class);
    target.pointsEarnedAmount = Utils.findOptionalViewAsType(source, R.id.pointsEarned, "field 'pointsEarnedAmount'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderCheckoutAdapter.ReceiptTotalViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.subtotalAmount = null;
    // Optional fields are nulled too, so the holder keeps no view references whether or not they
    // were found.
    target.tipsAmount = null;
    target.surchargeLabel = null;
    target.surchargeAmount = null;
    target.feeLabel = null;
    target.feeAmount = null;
    target.roundingAmount = null;
    target.roundingLabel = null;
    target.totalAmount = null;
    target.remainingAmount = null;
    target.remainingLabel = null;
    target.pointsSpentLabel = null;
    target.pointsSpentAmount = null;
    target.pointsEarnedLabel = null;
    target.pointsEarnedAmount = null;
  }
}
