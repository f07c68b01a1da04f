/*
 * Binds the two ViewStub fields of the cart's order item holder: the constructor looks each one up
 * by resource id in the given root view, and unbind clears them and may run only once.
 */
package com.ixtavex.ypos.terminal.store.adapters;

import android.view.View;
import android.view.ViewStub;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

/**
 * View bindings for OrderItemViewHolder.
 */
public class ShoppingCartAdapter$OrderItemViewHolder_ViewBinding implements Unbinder {
  private ShoppingCartAdapter.OrderItemViewHolder target;

  public ShoppingCartAdapter$OrderItemViewHolder_ViewBinding(ShoppingCartAdapter.OrderItemViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or is not a ViewStub; the quoted field
    // name goes into that error message.
    target.controlsStub = Utils.findRequiredViewAsType(source, R.id.controls_stub, "field 'controlsStub'", ViewStub.class);
    target.selectionDecoratorStub = Utils.findRequiredViewAsType(source, R.id.selection_decorator_stub, "field 'selectionDecoratorStub'", ViewStub.class);
  }

  @Override
  public void unbind() {
    ShoppingCartAdapter.OrderItemViewHolder target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.controlsStub = null;
    target.selectionDecoratorStub = null;
  }
}
