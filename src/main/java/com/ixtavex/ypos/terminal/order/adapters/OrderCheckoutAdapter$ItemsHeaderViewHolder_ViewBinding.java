/*
 * Binds the items header holder's two text labels to views found in its row layout, and clears
 * them again on unbind.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderCheckoutAdapter$ItemsHeaderViewHolder_ViewBinding implements Unbinder {
  private OrderCheckoutAdapter.ItemsHeaderViewHolder target;

  public OrderCheckoutAdapter$ItemsHeaderViewHolder_ViewBinding(OrderCheckoutAdapter.ItemsHeaderViewHolder target, View source) {
    this.target = target;

    // A missing view, or one that is not a TextView, throws while the binding is built, naming the
    // field from this description.
    target.orderItemsLabel = Utils.findRequiredViewAsType(source, R.id.order_items, "field 'orderItemsLabel'", TextView.class);
    target.notesLabel = Utils.findRequiredViewAsType(source, R.id.notes, "field 'notesLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderCheckoutAdapter.ItemsHeaderViewHolder target = this.target;
    // A second unbind call fails here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.orderItemsLabel = null;
    target.notesLabel = null;
  }
}
