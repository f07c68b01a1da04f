/*
 * Binds the store info holder's single subdetails label and clears it on unbind.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderCheckoutAdapter$StoreInfoViewHolder_ViewBinding implements Unbinder {
  private OrderCheckoutAdapter.StoreInfoViewHolder target;

  public OrderCheckoutAdapter$StoreInfoViewHolder_ViewBinding(OrderCheckoutAdapter.StoreInfoViewHolder target,
      View source) {
    this.target = target;

    // Required: a layout without a subdetails TextView throws while the binding is built.
    target.subdetails = Utils.findRequiredViewAsType(source, R.id.subdetails, "field 'subdetails'", TextView.class);
  }

  @Override
  public void unbind() {
    OrderCheckoutAdapter.StoreInfoViewHolder target = this.target;
    // Repeated unbind calls throw, since the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.subdetails = null;
  }
}
