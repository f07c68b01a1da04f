/*
 * Fills the inner discount holder's title and value labels from its row view, and releases them on
 * unbind so the holder no longer references those views.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderCheckoutAdapter$MyRecycleHelperAdapter$InnerDiscountViewHolder_ViewBinding implements Unbinder {
  private OrderCheckoutAdapter.MyRecycleHelperAdapter.InnerDiscountViewHolder target;

  public OrderCheckoutAdapter$MyRecycleHelperAdapter$InnerDiscountViewHolder_ViewBinding(OrderCheckoutAdapter.MyRecycleHelperAdapter.InnerDiscountViewHolder target,
      View source) {
    this.target = target;

    // Both lookups are required, so a layout without title_label or value_label throws as soon as
    // the binding is built.
    target.titleLabel = Utils.findRequiredViewAsType(source, R.id.title_label, "field 'titleLabel'", TextView.class);
    target.valueLabel = Utils.findRequiredViewAsType(source, R.id.value_label, "field 'valueLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderCheckoutAdapter.MyRecycleHelperAdapter.InnerDiscountViewHolder target = this.target;
    // Guards against unbinding twice: target is nulled right after this check, so any later call
    // trips it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleLabel = null;
    target.valueLabel = null;
  }
}
