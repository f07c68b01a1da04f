/*
 * Connects ActiveOrdersFragment's fields to views in the inflated layout, and sends clicks on the
 * four new-order buttons to onNewOrderClick. The constructor binds everything, and unbind reverses
 * it once, clearing the fragment's fields and detaching the listeners.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.view.ViewStub;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class ActiveOrdersFragment_ViewBinding implements Unbinder {
  private ActiveOrdersFragment target;

  /**
   * Kept separately so unbind can still detach the listeners after the fragment's fields have been
   * nulled.
   */
  private View viewNewBasicSale;

  private View viewNewTakeOut;

  private View viewNewDineIn;

  private View viewNewDelivery;

  public ActiveOrdersFragment_ViewBinding(final ActiveOrdersFragment target, View source) {
    this.target = target;

    View view;
    // Required lookups throw, naming the field, when the view is missing or of the wrong type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.active_swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.active_rv, "field 'recyclerView'", RecyclerView.class);
    target.accentButtonsContainer = Utils.findRequiredView(source, R.id.action_buttons_container, "field 'accentButtonsContainer'");
    target.actionSeparator1 = Utils.findRequiredView(source, R.id.action_buttons_separator_1, "field 'actionSeparator1'");
    target.actionSeparator2 = Utils.findRequiredView(source, R.id.action_buttons_separator_2, "field 'actionSeparator2'");
    view = Utils.findRequiredView(source, R.id.new_dine_in, "field 'newDineIn' and method 'onNewOrderClick'");
    target.newDineIn = view;
    viewNewDineIn = view;
    // ButterKnife's debouncing listener drops a rapid repeat click before it reaches the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNewOrderClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.new_basic_sale, "field 'newBasicSale' and method 'onNewOrderClick'");
    target.newBasicSale = view;
    viewNewBasicSale = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNewOrderClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.new_delivery, "field 'newDelivery' and method 'onNewOrderClick'");
    target.newDelivery = view;
    viewNewDelivery = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNewOrderClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.new_take_out, "field 'newTakeOut' and method 'onNewOrderClick'");
    target.newTakeOut = view;
    viewNewTakeOut = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNewOrderClick(p0);
      }
    });
    // Plain lookup, so the field stays null when the layout has no retail view.
    target.newRetail = source.findViewById(R.id.new_retail);
    target.toolbarShadow = Utils.findRequiredView(source, R.id.toolbar_shadow, "field 'toolbarShadow'");
    // Optional lookup: null when the layout has no header stub.
    target.headerViewStub = Utils.findOptionalViewAsType(source, R.id.header_view_stub, "field 'headerViewStub'", ViewStub.class);
  }

  @Override
  public void unbind() {
    ActiveOrdersFragment target = this.target;
    // The target is cleared first, so a second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.swipeRefresh = null;
    target.recyclerView = null;
    target.accentButtonsContainer = null;
    target.actionSeparator1 = null;
    target.actionSeparator2 = null;
    target.newDineIn = null;
    target.newBasicSale = null;
    target.newDelivery = null;
    target.newTakeOut = null;
    target.newRetail = null;
    target.toolbarShadow = null;
    target.headerViewStub = null;

    // Listeners are removed after the fields are cleared, using the views kept in this class.
    viewNewDineIn.setOnClickListener(null);
    viewNewDineIn = null;
    viewNewBasicSale.setOnClickListener(null);
    viewNewBasicSale = null;
    viewNewDelivery.setOnClickListener(null);
    viewNewDelivery = null;
    viewNewTakeOut.setOnClickListener(null);
    viewNewTakeOut = null;
  }
}
