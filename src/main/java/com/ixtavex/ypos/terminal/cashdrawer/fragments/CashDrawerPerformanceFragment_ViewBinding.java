/*
 * Binds the performance list and swipe layout on top of the base toolbar binding. The super
 * constructor runs first so the toolbar is set, then both views are looked up as required, so a
 * layout missing either fails at bind time. unbind clears these fields and then the base's; a
 * second call throws.
 */
package com.ixtavex.ypos.terminal.cashdrawer.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class CashDrawerPerformanceFragment_ViewBinding extends CashDrawerBaseFragment_ViewBinding {
  /**
   * Separate from the base class's private target so each level clears its own fields.
   */
  private CashDrawerPerformanceFragment target;

  public CashDrawerPerformanceFragment_ViewBinding(CashDrawerPerformanceFragment target,
      View source) {
    super(target, source);

    this.target = target;

    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.performance_swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.performance_rv, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CashDrawerPerformanceFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefresh = null;
    target.recyclerView = null;

    super.unbind();
  }
}
