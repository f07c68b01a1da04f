/*
 * Binds the toolbar for CashDrawerBaseFragment and clears it on unbind. The toolbar is looked up
 * as optional, so it is null when the layout has no app_toolbar, which is why the fragment
 * null-checks it before use.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CashDrawerBaseFragment_ViewBinding implements Unbinder {
  private CashDrawerBaseFragment target;

  public CashDrawerBaseFragment_ViewBinding(CashDrawerBaseFragment target, View source) {
    this.target = target;

    target.toolbar = Utils.findOptionalViewAsType(source, R.id.app_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    CashDrawerBaseFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
