/*
 * Binds the fragment's toolbar and settings list by view id and fails at bind time if either view
 * is missing or has the wrong type. unbind clears both fields and refuses to run twice.
 */
package com.taldetra.terminal.hardware.dejavoo;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class Z1PinPadConfigurationFragment_ViewBinding implements Unbinder {
  private Z1PinPadConfigurationFragment target;

  public Z1PinPadConfigurationFragment_ViewBinding(Z1PinPadConfigurationFragment target,
      View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.settings_recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    Z1PinPadConfigurationFragment target = this.target;
    // A second unbind throws, since target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.recyclerView = null;
  }
}
