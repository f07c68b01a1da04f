/*
 * Binds the right-hand fragment's recycler view and clears it on unbind. The view is required, so
 * a layout without recycler_view fails at bind time, and a second unbind throws since target is
 * already null.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CashDrawerRightFragment_ViewBinding implements Unbinder {
  private CashDrawerRightFragment target;

  public CashDrawerRightFragment_ViewBinding(CashDrawerRightFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CashDrawerRightFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
