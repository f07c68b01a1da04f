/*
 * Wraps a BaseActivity given at construction; calling refresh() runs the private clearState step,
 * which holds no statements here.
 */
package com.ixtavex.ypos.terminal.core.helpers;

import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

public class ActivityRefresher {
  private final BaseActivity activity;

  public ActivityRefresher(BaseActivity activity) {
    this.activity = activity;
  }

  public void refresh() {
    clearState();
  }

  private void clearState() {
  }
}
