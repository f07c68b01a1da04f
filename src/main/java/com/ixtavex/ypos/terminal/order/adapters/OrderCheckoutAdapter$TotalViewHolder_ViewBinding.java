/*
 * Binds the view fields of OrderCheckoutAdapter.TotalViewHolder to views in its layout, and clears
 * them again with unbind. The constructor fills every field through ButterKnife's
 * Utils.findRequiredView, which throws when an id is missing from the given view. As a result, a
 * successfully built binding has no null fields. unbind sets each field back to null and may be
 * called only once per binding.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderCheckoutAdapter$TotalViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being bound. It is nulled on unbind, so a second unbind can be detected.
   */
  private OrderCheckoutAdapter.TotalViewHolder target;

  public OrderCheckoutAdapter$TotalViewHolder_ViewBinding(OrderCheckoutAdapter.TotalViewHolder target,
      View view) {
    this.target = target;

    // The quoted field name only feeds the error message thrown if the id is absent.
    target.remainingRow = Utils.findRequiredView(view, R.id.remainingRow, "field 'remainingRow'");
    target.secondRow = Utils.findRequiredView(view, R.id.totals_second_row, "field 'secondRow'");
    target.thirdRow = Utils.findRequiredView(view, R.id.totals_third_row, "field 'thirdRow'");
    target.forthRow = Utils.findRequiredView(view, R.id.totals_forth_row, "field 'forthRow'");
    target.thirdSeparator = Utils.findRequiredView(view, R.id.third_separator, "field 'thirdSeparator'");
    target.forthSeparator = Utils.findRequiredView(view, R.id.forth_separator, "field 'forthSeparator'");
    // Eight separator views, order_separator_1 to order_separator_8, kept in that order.
    // listFilteringNull drops null entries, but each entry is a required lookup, so all eight
    // remain.
    target.separators = Utils.listFilteringNull(new View[] {
        Utils.findRequiredView(view, R.id.order_separator_1, "field 'separators'"), Utils.findRequiredView(view, R.id.order_separator_2, "field 'separators'"), Utils.findRequiredView(view, R.id.order_separator_3, "field 'separators'"), Utils.findRequiredView(view, R.id.order_separator_4, "field 'separators'"), Utils.findRequiredView(view, R.id.order_separator_5, "field 'separators'"), Utils.findRequiredView(view, R.id.order_separator_6, "field 'separators'"), Utils.findRequiredView(view, R.id.order_separator_7, "field 'separators'"), Utils.findRequiredView(view, R.id.order_separator_8, "field 'separators'")
    });
    // Twelve label TextViews, order_label_1 to order_label_12. Like amounts, they follow the
    // numeric order of their ids, so index 0 pairs order_label_1 with order_amount_1 and index 11
    // pairs the twelfth of each.
    target.labels = Utils.listFilteringNull(new TextView[] {
        Utils.findRequiredViewAsType(view, R.id.order_label_1, "field 'labels'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_label_2, "field 'labels'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_label_3, "field 'labels'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_label_4, "field 'labels'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_label_5, "field 'labels'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_label_6, "field 'labels'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_label_7, "field 'labels'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_label_8, "field 'labels'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_label_9, "field 'labels'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_label_10, "field 'labels'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_label_11, "field 'labels'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_label_12, "field 'labels'", TextView.class)
    });
    // findRequiredViewAsType also checks that each view is a TextView and fails if it is not.
    target.amounts = Utils.listFilteringNull(new TextView[] {
        Utils.findRequiredViewAsType(view, R.id.order_amount_1, "field 'amounts'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_amount_2, "field 'amounts'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_amount_3, "field 'amounts'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_amount_4, "field 'amounts'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_amount_5, "field 'amounts'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_amount_6, "field 'amounts'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_amount_7, "field 'amounts'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_amount_8, "field 'amounts'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_amount_9, "field 'amounts'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_amount_10, "field 'amounts'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_amount_11, "field 'amounts'", TextView.class), Utils.findRequiredViewAsType(view, R.id.order_amount_12, "field 'amounts'", TextView.class)
    });
  }

  @Override
  public void unbind() {
    OrderCheckoutAdapter.TotalViewHolder target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before its fields, so the binding is marked as spent even though the
    // holder itself stays alive.
    this.target = null;

    target.remainingRow = null;
    target.secondRow = null;
    target.thirdRow = null;
    target.forthRow = null;
    target.thirdSeparator = null;
    target.forthSeparator = null;
    target.separators = null;
    target.labels = null;
    target.amounts = null;
  }
}
