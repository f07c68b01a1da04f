/*
 * Butterknife binding for the settings fragment: the constructor finds the toolbar and recycler
 * view in the given view and assigns them to the fragment's fields, failing if either is missing
 * or of the wrong type; unbind nulls them.
 */
package com.ixtavex.ypos.terminal.mspos.fragments;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class MsPosSettingsFragment_ViewBinding implements Unbinder {
  private MsPosSettingsFragment target;

  public MsPosSettingsFragment_ViewBinding(MsPosSettingsFragment target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.settings_recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MsPosSettingsFragment target = this.target;
    // A second unbind throws, because target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.recyclerView = null;
  }
}
