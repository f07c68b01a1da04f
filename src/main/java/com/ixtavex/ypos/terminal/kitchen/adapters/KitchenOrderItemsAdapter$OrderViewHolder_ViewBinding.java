/*
 * Binds the views of a KitchenOrderItemsAdapter.OrderViewHolder from its inflated row view, and
 * later undoes that binding. The constructor looks up each required view by id, checks its type
 * and stores it in the holder's fields. It also attaches a debounced click listener to the hide
 * icon that calls the holder's onHideClick. unbind clears those fields and the listener, and it
 * may run only once per binding.
 */
package com.ixtavex.ypos.terminal.kitchen.adapters;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class KitchenOrderItemsAdapter$OrderViewHolder_ViewBinding implements Unbinder {
  private KitchenOrderItemsAdapter.OrderViewHolder target;

  /**
   * Kept in its own field so unbind can still reach the hide view to detach its listener after the
   * holder's field is nulled.
   */
  private View hideOrderItemView;

  public KitchenOrderItemsAdapter$OrderViewHolder_ViewBinding(final KitchenOrderItemsAdapter.OrderViewHolder target, View source) {
    this.target = target;

    View view;
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.nameLabel = Utils.findRequiredViewAsType(source, R.id.name_label, "field 'nameLabel'", TextView.class);
    target.qtyLabel = Utils.findRequiredViewAsType(source, R.id.qty_label, "field 'qtyLabel'", TextView.class);
    target.modifiersLabel = Utils.findRequiredViewAsType(source, R.id.modifiers_label, "field 'modifiersLabel'", TextView.class);
    target.newButton = Utils.findRequiredViewAsType(source, R.id.new_button, "field 'newButton'", TextView.class);
    target.inProgressButton = Utils.findRequiredViewAsType(source, R.id.in_progress_button, "field 'inProgressButton'", TextView.class);
    target.doneButton = Utils.findRequiredViewAsType(source, R.id.done_button, "field 'doneButton'", TextView.class);
    // The view is fetched untyped first because it serves both the field and the click listener.
    // castView then checks that it is an ImageView.
    view = Utils.findRequiredView(source, R.id.hide_order_item, "field 'hideOrderItem' and method 'onHideClick'");
    target.hideOrderItem = Utils.castView(view, R.id.hide_order_item, "field 'hideOrderItem'", ImageView.class);
    hideOrderItemView = view;
    // The debouncing listener suppresses rapid repeated clicks, so one tap triggers only one
    // onHideClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHideClick();
      }
    });
    target.voidStub = Utils.findRequiredViewAsType(source, R.id.void_stub, "field 'voidStub'", ViewStub.class);
  }

  @Override
  public void unbind() {
    KitchenOrderItemsAdapter.OrderViewHolder target = this.target;
    // A null target means unbind already ran, so a second call fails here instead of clearing
    // anything twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.nameLabel = null;
    target.qtyLabel = null;
    target.modifiersLabel = null;
    target.newButton = null;
    target.inProgressButton = null;
    target.doneButton = null;
    target.hideOrderItem = null;
    target.voidStub = null;

    // Detaching the listener stops the view from keeping a reference to the holder.
    hideOrderItemView.setOnClickListener(null);
    hideOrderItemView = null;
  }
}
