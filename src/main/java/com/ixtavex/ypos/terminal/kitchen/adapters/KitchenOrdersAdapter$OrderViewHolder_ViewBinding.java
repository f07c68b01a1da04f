/*
 * Fills the view fields shared by every order row from the row's layout, and clears them again in
 * unbind, which throws if called a second time.
 */
package com.ixtavex.ypos.terminal.kitchen.adapters;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class KitchenOrdersAdapter$OrderViewHolder_ViewBinding implements Unbinder {
  private KitchenOrdersAdapter.OrderViewHolder target;

  public KitchenOrdersAdapter$OrderViewHolder_ViewBinding(KitchenOrdersAdapter.OrderViewHolder target,
      View source) {
    this.target = target;

    target.orderNumberLabel = Utils.findRequiredViewAsType(source, R.id.order_number_label, "field 'orderNumberLabel'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    // The only optional lookup: it yields null when the layout has no ready_label, which is why
    // the holder checks readyLabel before using it.
    target.readyLabel = Utils.findOptionalViewAsType(source, R.id.ready_label, "field 'readyLabel'", TextView.class);
    target.dateLabel = Utils.findRequiredViewAsType(source, R.id.date_label, "field 'dateLabel'", TextView.class);
    target.voidStub = Utils.findRequiredViewAsType(source, R.id.void_stub, "field 'voidStub'", ViewStub.class);
  }

  @Override
  public void unbind() {
    KitchenOrdersAdapter.OrderViewHolder target = this.target;
    // target is nulled just below, so this check rejects a repeat call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.orderNumberLabel = null;
    target.icon = null;
    target.readyLabel = null;
    target.dateLabel = null;
    target.voidStub = null;
  }
}
