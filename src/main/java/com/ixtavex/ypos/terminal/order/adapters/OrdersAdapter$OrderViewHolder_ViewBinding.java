/*
 * Binds OrdersAdapter.OrderViewHolder.numberLabel to the required TextView with id number and
 * clears it on unbind.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrdersAdapter$OrderViewHolder_ViewBinding implements Unbinder {
  private OrdersAdapter.OrderViewHolder target;

  public OrdersAdapter$OrderViewHolder_ViewBinding(OrdersAdapter.OrderViewHolder target,
      View view) {
    this.target = target;

    target.numberLabel = Utils.findRequiredViewAsType(view, R.id.number, "field 'numberLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    OrdersAdapter.OrderViewHolder target = this.target;
    // Each binding can be unbound only once; a repeat call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.numberLabel = null;
  }
}
