/*
 * Binds the fragment's toolbar and list fields from the inflated view, and clears them on unbind.
 * findRequiredViewAsType fails if either view is missing or has another type.
 */
package com.ixtavex.ypos.terminal.kitchen.fragments;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class KitchenSettingsFragment_ViewBinding implements Unbinder {
  private KitchenSettingsFragment target;

  public KitchenSettingsFragment_ViewBinding(KitchenSettingsFragment target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.settings_recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    KitchenSettingsFragment target = this.target;
    // A second unbind throws, because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.recyclerView = null;
  }
}
