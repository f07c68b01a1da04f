/*
 * Connects the fragment's view fields and two click handlers to views in the inflated layout, then
 * undoes it in unbind. The constructor looks up each required view by id, casts it to the field's
 * type, and attaches debounced listeners for show-hidden and try-again. It keeps those two views
 * so unbind can detach their listeners after clearing the target and every field.
 */
package com.ixtavex.ypos.terminal.kitchen.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class KitchenOrderListFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second unbind throws.
   */
  private KitchenOrderListFragment target;

  private View showHiddenOrdersView;

  private View tryAgainView;

  public KitchenOrderListFragment_ViewBinding(final KitchenOrderListFragment target, View source) {
    this.target = target;

    target.toolbarView = Utils.findRequiredViewAsType(source, R.id.toolbar_view, "field 'toolbarView'", FrameLayout.class);
    target.optionsButton = Utils.findRequiredViewAsType(source, R.id.options, "field 'optionsButton'", AppCompatImageView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.filterButton = Utils.findRequiredViewAsType(source, R.id.filter, "field 'filterButton'", AppCompatImageView.class);
    View view;
    // One view serves as both a field and a click target, so it is found once and then cast.
    view = Utils.findRequiredView(source, R.id.show_hidden_orders, "field 'showHiddenOrdersButton' and method 'onShowHiddenOrdersClick'");
    target.showHiddenOrdersButton = Utils.castView(view, R.id.show_hidden_orders, "field 'showHiddenOrdersButton'", AppCompatImageView.class);
    showHiddenOrdersView = view;
    // ButterKnife's debouncing listener drops rapid repeated clicks, so one tap triggers one
    // handler call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowHiddenOrdersClick();
      }
    });
    target.logo = Utils.findRequiredViewAsType(source, R.id.kitchen_main_logo, "field 'logo'", AppCompatImageView.class);
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.errorLabel = Utils.findRequiredViewAsType(source, R.id.error_label, "field 'errorLabel'", TextView.class);
    // The try-again button has no field on the fragment; only its listener and this local
    // reference are kept.
    view = Utils.findRequiredView(source, R.id.try_again_button, "method 'onTryAgainClick'");
    tryAgainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTryAgainClick();
      }
    });
  }

  @Override
  public void unbind() {
    KitchenOrderListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so any repeat call hits the exception above.
    this.target = null;

    target.toolbarView = null;
    target.optionsButton = null;
    target.titleView = null;
    target.filterButton = null;
    target.showHiddenOrdersButton = null;
    target.logo = null;
    target.swipeRefresh = null;
    target.recyclerView = null;
    target.errorLabel = null;

    // Listeners are removed so the views no longer reference the fragment.
    showHiddenOrdersView.setOnClickListener(null);
    showHiddenOrdersView = null;

    tryAgainView.setOnClickListener(null);
    tryAgainView = null;
  }
}
