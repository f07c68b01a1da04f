/*
 * Fills OrderFragment's toolbar and six pay-button fields from the inflated view on construction,
 * failing on any missing or wrongly typed view, and unbind sets all seven fields back to null.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderFragment_ViewBinding implements Unbinder {
    private OrderFragment target;

  public OrderFragment_ViewBinding(OrderFragment target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
    target.pay0 = Utils.findRequiredViewAsType(source, R.id.pay0, "field 'pay0'", Button.class);
    target.pay1 = Utils.findRequiredViewAsType(source, R.id.pay1, "field 'pay1'", Button.class);
    target.pay2 = Utils.findRequiredViewAsType(source, R.id.pay2, "field 'pay2'", Button.class);
    target.pay3 = Utils.findRequiredViewAsType(source, R.id.pay3, "field 'pay3'", Button.class);
    target.pay4 = Utils.findRequiredViewAsType(source, R.id.pay4, "field 'pay4'", Button.class);
    target.pay5 = Utils.findRequiredViewAsType(source, R.id.pay5, "field 'pay5'", Button.class);
  }

  @Override
  public void unbind() {
    OrderFragment target = this.target;
    // A second unbind throws, because the first one already cleared the target; updatePayButtons
    // later sees pay0 as null and returns early.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.pay0 = null;
    target.pay1 = null;
    target.pay2 = null;
    target.pay3 = null;
    target.pay4 = null;
    target.pay5 = null;
  }
}
