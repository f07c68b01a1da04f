/*
 * Looks up the toolbar and content container that every order-maker fragment shares and assigns
 * them to the fragment's fields. unbind nulls both and rejects a second call. Subclass bindings
 * call this constructor first and this unbind last.
 */
package com.ixtavex.ypos.terminal.store.fragments;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class OrderMakerBaseFragment_ViewBinding implements Unbinder {
  private OrderMakerBaseFragment target;

  public OrderMakerBaseFragment_ViewBinding(OrderMakerBaseFragment target, View source) {
    this.target = target;

    // Required lookups: a layout missing either id makes binding throw.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
    target.contentUi = Utils.findRequiredViewAsType(source, R.id.content_ui, "field 'contentUi'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    OrderMakerBaseFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.contentUi = null;
  }
}
