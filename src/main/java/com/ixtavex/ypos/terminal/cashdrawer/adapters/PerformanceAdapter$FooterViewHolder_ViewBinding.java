/*
 * Attaches the footer row's text label and progress bar to a FooterViewHolder, and unbind sets
 * both back to null. Both views are required, so a footer layout missing either id fails during
 * construction. The label is found by the platform's text1 id, not an app id.
 */
package com.ixtavex.ypos.terminal.cashdrawer.adapters;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class PerformanceAdapter$FooterViewHolder_ViewBinding implements Unbinder {
  private PerformanceAdapter.FooterViewHolder target;

  public PerformanceAdapter$FooterViewHolder_ViewBinding(PerformanceAdapter.FooterViewHolder target,
      View source) {
    this.target = target;

    target.label = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'label'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    PerformanceAdapter.FooterViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.label = null;
    target.progressBar = null;
  }
}
