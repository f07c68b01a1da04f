/*
 * Binds the kiosk cart fragment's views from a layout root onto the fragment's fields and routes
 * taps on the order-number label to the fragment's onOrderClick. The constructor lets the base
 * order-maker binding run first, then fills this fragment's fields. Unbind works in reverse: it
 * clears the fields and the listener, then hands off to the base class.
 */
package com.ixtavex.ypos.terminal.kiosk.fragments;

import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.store.fragments.OrderMakerBaseFragment_ViewBinding;

public class KioskShoppingCartFragment_ViewBinding extends OrderMakerBaseFragment_ViewBinding {
  /**
   * Held only until unbind, which sets it to null and uses that null to reject a second unbind.
   */
  private KioskShoppingCartFragment fragment;

  /**
   * Kept so unbind can detach the click listener; stays null when the layout has no order-number
   * label.
   */
  private View orderNumberView;

  public KioskShoppingCartFragment_ViewBinding(final KioskShoppingCartFragment fragment, View source) {
    super(fragment, source);
    this.fragment = fragment;

    View view;
    view = source.findViewById(R.id.order_number_label);
    fragment.orderNumberLabel = Utils.castView(view, R.id.order_number_label, "field 'orderNumberLabel'", TextView.class);
    // The listener is attached only when the label exists; the debouncing listener drops repeat
    // taps until the previous click has been processed.
    if (view != null) {
      orderNumberView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          fragment.onOrderClick(v);
        }
      });
    }
    fragment.header_right_label = Utils.findOptionalViewAsType(source, R.id.header_right_label, "field 'header_right_label'", TextView.class);
    fragment.totalAmountLabel = Utils.findOptionalViewAsType(source, R.id.total_label, "field 'totalAmountLabel'", TextView.class);
    fragment.totalPrice = Utils.findOptionalViewAsType(source, R.id.total_price, "field 'totalPrice'", TextView.class);
    fragment.buttonLayout = source.findViewById(R.id.buttonLayout);
    fragment.mainButton = Utils.findOptionalViewAsType(source, R.id.main_button, "field 'mainButton'", Button.class);
    fragment.seatsStub = Utils.findOptionalViewAsType(source, R.id.seats_stub, "field 'seatsStub'", ViewStub.class);
  }

  @Override
  public void unbind() {
    KioskShoppingCartFragment fragment = this.fragment;
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.orderNumberLabel = null;
    fragment.header_right_label = null;
    fragment.totalAmountLabel = null;
    fragment.totalPrice = null;
    fragment.buttonLayout = null;
    fragment.mainButton = null;
    fragment.seatsStub = null;

    View view;

    view = orderNumberView;
    if (view != null) {
      view.setOnClickListener(null);
      orderNumberView = null;
    }

    super.unbind();
  }
}
