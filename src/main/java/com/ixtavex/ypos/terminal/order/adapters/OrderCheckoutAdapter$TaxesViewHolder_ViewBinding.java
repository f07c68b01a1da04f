/*
 * Binds the taxes holder's container and optional total label, and clears both on unbind.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderCheckoutAdapter$TaxesViewHolder_ViewBinding implements Unbinder {
  private OrderCheckoutAdapter.TaxesViewHolder target;

  public OrderCheckoutAdapter$TaxesViewHolder_ViewBinding(OrderCheckoutAdapter.TaxesViewHolder target, View source) {
    this.target = target;

    // Bound as a LinearLayout, so taxes_content must be one or the cast throws.
    target.taxesContent = Utils.findRequiredViewAsType(source, R.id.taxes_content, "field 'taxesContent'", LinearLayout.class);
    // Optional: totalAmount stays null when the layout has no totalAmount view, so code using it
    // must check for null.
    target.totalAmount = Utils.findOptionalViewAsType(source, R.id.totalAmount, "field 'totalAmount'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderCheckoutAdapter.TaxesViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.taxesContent = null;
    target.totalAmount = null;
  }
}
