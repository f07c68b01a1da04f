/*
 * Connects the paid-order action row. It binds a container, the start/done button and the paid
 * info label onto the holder, and routes clicks from six views to the holder's handler methods.
 * Each clicked view is also kept in a private field so unbind can detach its listener. Unbind
 * works only once, after construction.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderCheckoutAdapter$PaidActionsViewHolder_ViewBinding implements Unbinder {
  private OrderCheckoutAdapter.PaidActionsViewHolder target;

  /**
   * Kept only so unbind can remove the start/done button's click listener.
   */
  private View startDoneView;

  public OrderCheckoutAdapter$PaidActionsViewHolder_ViewBinding(final OrderCheckoutAdapter.PaidActionsViewHolder target,
      View source) {
    this.target = target;

    View view;
    // This is a plain findViewById, not a required lookup, so viewContainer is null when the
    // layout has no container instead of throwing.
    target.viewContainer = source.findViewById(R.id.container);
    // The view is looked up once and then cast, so the same view serves as both the button field
    // and the click source.
    view = Utils.findRequiredView(source, R.id.order_checkout_start_done, "field 'startDoneButton' and method 'onStartDoneClick'");
    target.startDoneButton = Utils.castView(view, R.id.order_checkout_start_done, "field 'startDoneButton'", Button.class);
    startDoneView = view;
    // The listener is debounced, so a rapid double tap does not run onStartDoneClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onStartDoneClick();
      }
    });
    target.paidInfoLabel = Utils.findRequiredViewAsType(source, R.id.paid_info_label, "field 'paidInfoLabel'", TextView.class);
    // This and the following four views are bound only for clicks and never stored on the holder,
    // so the binding's own fields are the only references to them.
    view = Utils.findRequiredView(source, R.id.order_checkout_close, "method 'onCloseClick'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCloseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.order_checkout_close_and_new_order, "method 'onCloseAndNewOrderClick'");
    closeAndNewOrderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCloseAndNewOrderClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.order_checkout_new_order, "method 'onNewOrderClick'");
    newOrderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNewOrderClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.order_checkout_active_orders, "method 'onActiveOrdersClick'");
    activeOrdersView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onActiveOrdersClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.order_checkout_assemble, "method 'onAssembleClick'");
    assembleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAssembleClick();
      }
    });
  }

  @Override
  public void unbind() {
    OrderCheckoutAdapter.PaidActionsViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewContainer = null;
    target.startDoneButton = null;
    target.paidInfoLabel = null;

    // Listeners are detached as well as references dropped, so a click after unbind cannot call
    // into a holder whose fields are now null.
    startDoneView.setOnClickListener(null);
    startDoneView = null;
    closeView.setOnClickListener(null);
    closeView = null;
    closeAndNewOrderView.setOnClickListener(null);
    closeAndNewOrderView = null;
    newOrderView.setOnClickListener(null);
    newOrderView = null;
    activeOrdersView.setOnClickListener(null);
    activeOrdersView = null;
    assembleView.setOnClickListener(null);
    assembleView = null;
  }

  /**
   * Declared after unbind but assigned in the constructor like the others; each of these is
   * non-null from construction until unbind.
   */
  private View closeView;

  private View closeAndNewOrderView;

  private View newOrderView;

  private View activeOrdersView;

  private View assembleView;
}
