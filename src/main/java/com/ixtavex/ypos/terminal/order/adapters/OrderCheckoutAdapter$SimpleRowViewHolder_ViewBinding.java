/*
 * Binds a simple row holder's title and amount labels, and clears them on unbind.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderCheckoutAdapter$SimpleRowViewHolder_ViewBinding implements Unbinder {
  private OrderCheckoutAdapter.SimpleRowViewHolder target;

  public OrderCheckoutAdapter$SimpleRowViewHolder_ViewBinding(OrderCheckoutAdapter.SimpleRowViewHolder target,
      View source) {
    this.target = target;

    // Both lookups are required and throw if the row layout lacks title_label or amount_label.
    target.titleLabel = Utils.findRequiredViewAsType(source, R.id.title_label, "field 'titleLabel'", TextView.class);
    target.amountLabel = Utils.findRequiredViewAsType(source, R.id.amount_label, "field 'amountLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderCheckoutAdapter.SimpleRowViewHolder target = this.target;
    // Unbind works once; the null target makes any second call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleLabel = null;
    target.amountLabel = null;
  }
}
