/*
 * Views of a selectable list row: icon, title, subtitle, a stub to inflate, and content.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

public interface ListItemViews extends Selectable {
  ImageView getIcon();

  TextView getTitleView();

  TextView getSubtitleView();

  ViewStub getStub();

  View getContentView();
}
