/*
 * Connects the points fragment's three amount fields to their views. When the layout has a
 * can-be-used click area, it also routes that area's clicks to onCanBeUsedClick; unbind reverses
 * both.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderPointsFragment_ViewBinding implements Unbinder {
  private OrderPointsFragment target;

  private View clickCatcher;

  public OrderPointsFragment_ViewBinding(OrderPointsFragment target, View source) {
    this.target = target;

    // The three fields are required: a missing id, or a view that is not an EditText, throws.
    target.totalAmount = Utils.findRequiredViewAsType(source, R.id.total_points, "field 'totalAmount'", EditText.class);
    target.canBeUsedAmount = Utils.findRequiredViewAsType(source, R.id.can_be_used_amount, "field 'canBeUsedAmount'", EditText.class);
    target.toUseAmount = Utils.findRequiredViewAsType(source, R.id.to_use_amount, "field 'toUseAmount'", EditText.class);
    // The click area is optional, so a plain findViewById is used and a null result skips the
    // listener.
    View view = source.findViewById(R.id.can_be_used_click_catcher);
    if (view != null) {
      clickCatcher = view;
      // A debounced listener, so rapid repeat taps are collapsed instead of each firing the
      // shortcut.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onCanBeUsedClick();
        }
      });
    }
  }

  @Override
  public void unbind() {
    OrderPointsFragment target = this.target;
    // A second unbind throws, because the target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.totalAmount = null;
    target.canBeUsedAmount = null;
    target.toUseAmount = null;

    // Only a listener that was actually set is removed; layouts without the click area skip this.
    if (clickCatcher != null) {
      clickCatcher.setOnClickListener(null);
      clickCatcher = null;
    }
  }
}
