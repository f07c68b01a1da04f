/*
 * Binds the six view fields of an order item grid holder to their views by resource id. It also
 * routes clicks on the hide button to the holder's onHideClick, and unbind reverses all of this.
 * Unbind must follow construction and may run only once.
 */
package com.ixtavex.ypos.terminal.kitchen.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class KitchenOrderItemsGridAdapter$OrderItemGridViewHolder_ViewBinding implements Unbinder {
  private KitchenOrderItemsGridAdapter.OrderItemGridViewHolder target;

  /**
   * Kept separately so unbind can still detach the click listener after target.hideButton has been
   * nulled.
   */
  private View hideButtonView;

  public KitchenOrderItemsGridAdapter$OrderItemGridViewHolder_ViewBinding(
      final KitchenOrderItemsGridAdapter.OrderItemGridViewHolder target, View source) {
    this.target = target;

    View view;
    target.voidPlaceholder = Utils.findRequiredViewAsType(source, R.id.void_placeholder, "field 'voidPlaceholder'", TextView.class);
    target.nameLabel = Utils.findRequiredViewAsType(source, R.id.name_label, "field 'nameLabel'", TextView.class);
    target.qtyLabel = Utils.findRequiredViewAsType(source, R.id.qty_label, "field 'qtyLabel'", TextView.class);
    target.modifiersLabel = Utils.findRequiredViewAsType(source, R.id.modifiers_label, "field 'modifiersLabel'", TextView.class);
    target.checkIcon = Utils.findRequiredViewAsType(source, R.id.check_icon, "field 'checkIcon'", ImageView.class);
    // findRequiredView throws if the id is absent from the layout; the description names both the
    // field and the click method for that error.
    view = Utils.findRequiredView(source, R.id.hide_button, "field 'hideButton' and method 'onHideClick'");
    target.hideButton = Utils.castView(view, R.id.hide_button, "field 'hideButton'", ImageView.class);
    hideButtonView = view;
    // The debouncing listener filters out rapid repeated clicks, so one burst of taps hides the
    // item once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHideClick();
      }
    });
  }

  @Override
  public void unbind() {
    KitchenOrderItemsGridAdapter.OrderItemGridViewHolder target = this.target;
    // The first unbind clears target, so a second call fails here instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.voidPlaceholder = null;
    target.nameLabel = null;
    target.qtyLabel = null;
    target.modifiersLabel = null;
    target.checkIcon = null;
    target.hideButton = null;

    // Detaching the listener removes the view's reference back to the holder it was bound to.
    hideButtonView.setOnClickListener(null);
    hideButtonView = null;
  }
}
