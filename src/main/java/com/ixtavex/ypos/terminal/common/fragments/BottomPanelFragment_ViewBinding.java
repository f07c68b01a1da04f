/*
 * Binds BottomPanelFragment's three view fields to the views with matching ids under the given
 * root, and clears them again on unbind.
 */
package com.ixtavex.ypos.terminal.common.fragments;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtavex.ypos.terminal.R;

public class BottomPanelFragment_ViewBinding implements Unbinder {
  private BottomPanelFragment target;

  public BottomPanelFragment_ViewBinding(BottomPanelFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when a view is missing or has another type, and names the
    // field in the message.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.left_scroll_view, "field 'scrollView'", HorizontalScrollView.class);
    target.leftScrollViewContainer = Utils.findRequiredViewAsType(source, R.id.left_scroll_view_container, "field 'leftScrollViewContainer'", LinearLayout.class);
    target.rightScrollViewContainer = Utils.findRequiredViewAsType(source, R.id.right_scroll_view_container, "field 'rightScrollViewContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    BottomPanelFragment target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollView = null;
    target.leftScrollViewContainer = null;
    target.rightScrollViewContainer = null;
  }
}
