/*
 * Binds six payment option labels on the payment grid holder and sends a click on any of them to
 * one shared onClick handler, passing along the clicked view. Each view is stored twice: as a
 * typed holder field, and as a raw view here that unbind uses to remove the listeners before
 * nulling both.
 */
package com.ixtavex.ypos.terminal.order.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderCheckoutAdapter$PaymentTypeGridViewHolder_ViewBinding implements Unbinder {
  private OrderCheckoutAdapter.PaymentTypeGridViewHolder target;

  /**
   * One raw reference per payment option, kept only so unbind can detach that option's listener.
   */
  private View cashView;

  private View cardView;

  private View mobileView;

  private View pointsView;

  private View customView;

  private View multipleView;

  public OrderCheckoutAdapter$PaymentTypeGridViewHolder_ViewBinding(final OrderCheckoutAdapter.PaymentTypeGridViewHolder target,
      View source) {
    this.target = target;

    View view;
    // A required lookup followed by a cast, so a missing payment_cash view, or one that is not a
    // TextView, throws with this description.
    view = Utils.findRequiredView(source, R.id.payment_cash, "field 'cash' and method 'onClick'");
    target.cash = Utils.castView(view, R.id.payment_cash, "field 'cash'", TextView.class);
    cashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // Every option calls the same method, so the handler can tell the six apart only through
        // the view it receives.
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.payment_card, "field 'card' and method 'onClick'");
    target.card = Utils.castView(view, R.id.payment_card, "field 'card'", TextView.class);
    cardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.payment_mobile, "field 'mobile' and method 'onClick'");
    target.mobile = Utils.castView(view, R.id.payment_mobile, "field 'mobile'", TextView.class);
    mobileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.payment_points, "field 'points' and method 'onClick'");
    target.points = Utils.castView(view, R.id.payment_points, "field 'points'", TextView.class);
    pointsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    // The custom and multiple options use the ids custom_payment_label and multiple_payment rather
    // than the payment_ prefix, so layouts must use these exact ids.
    view = Utils.findRequiredView(source, R.id.custom_payment_label, "field 'custom' and method 'onClick'");
    target.custom = Utils.castView(view, R.id.custom_payment_label, "field 'custom'", TextView.class);
    customView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.multiple_payment, "field 'multiple' and method 'onClick'");
    target.multiple = Utils.castView(view, R.id.multiple_payment, "field 'multiple'", TextView.class);
    multipleView = view;
    // The listener is debounced, so a quick double tap on this option reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    OrderCheckoutAdapter.PaymentTypeGridViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the rest makes a repeated unbind throw at the check above instead of
    // running again.
    this.target = null;

    target.cash = null;
    target.card = null;
    target.mobile = null;
    target.points = null;
    target.custom = null;
    target.multiple = null;

    // Listeners are removed before each reference is cleared; reversing the order would call
    // setOnClickListener on null and throw.
    cashView.setOnClickListener(null);
    cashView = null;
    cardView.setOnClickListener(null);
    cardView = null;
    mobileView.setOnClickListener(null);
    mobileView = null;
    pointsView.setOnClickListener(null);
    pointsView = null;
    customView.setOnClickListener(null);
    customView = null;
    multipleView.setOnClickListener(null);
    multipleView = null;
  }
}
