/*
 * Finds the fragment's views in the inflated layout and assigns them to its fields. The action
 * button is wired to onRepeatClick and the back button to hideReceiptFragment, through debouncing
 * listeners. unbind reverses this so the fragment holds no views after teardown.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.ixtavex.ypos.terminal.R;

public class RichCustomerFragment_ViewBinding implements Unbinder {
  private RichCustomerFragment target;

  private View actionButtonView;

  private View backButtonView;

  /**
   * Button listeners are attached only when the button exists in the layout, and the views are
   * kept so unbind can detach them.
   */
  public RichCustomerFragment_ViewBinding(final RichCustomerFragment target, View source) {
    this.target = target;

    target.horizontalSeparator = source.findViewById(R.id.horizontal_separator);
    target.tablayoutShadow = source.findViewById(R.id.tablayout_shadow);
    View view = source.findViewById(R.id.action_button);
    target.actionButton = Utils.castView(view, R.id.action_button, "field 'actionButton'", Button.class);
    if (view != null) {
      actionButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onRepeatClick();
        }
      });
    }
    view = source.findViewById(R.id.back_button);
    target.backButton = Utils.castView(view, R.id.back_button, "field 'backButton'", Button.class);
    if (view != null) {
      backButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.hideReceiptFragment();
        }
      });
    }
    // These three are optional lookups, so the field stays null when the layout has no such id.
    target.viewPager = Utils.findOptionalViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findOptionalViewAsType(source, R.id.sliding_tabs, "field 'tabLayout'", TabLayout.class);
    target.toolbar = Utils.findOptionalViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
  }

  /**
   * A second call throws IllegalStateException, because target is cleared on the first call. The
   * fields are nulled before the listeners are removed.
   */
  @Override
  public void unbind() {
    RichCustomerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.horizontalSeparator = null;
    target.tablayoutShadow = null;
    target.actionButton = null;
    target.backButton = null;
    target.viewPager = null;
    target.tabLayout = null;
    target.toolbar = null;

    if (actionButtonView != null) {
      actionButtonView.setOnClickListener(null);
      actionButtonView = null;
    }
    if (backButtonView != null) {
      backButtonView.setOnClickListener(null);
      backButtonView = null;
    }
  }
}
