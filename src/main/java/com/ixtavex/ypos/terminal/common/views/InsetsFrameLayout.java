package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A pane of the kiosk order screen (categories, items, cart, bottom bar) that keeps its content
 * clear of the system bars: the window insets become its padding.
 */
public class InsetsFrameLayout extends FrameLayout {
    public InsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFitsSystemWindows(true);
    }
}
