package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * All touches, including those over children, reach this layout's own onTouchEvent; children never
 * get them.
 */
public class HandleAllTouchesFrameLayout extends FrameLayout {
    public HandleAllTouchesFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // by default this view allows children to intercept touches. We don't
        // want this behaviour, we handle all touches by ourselves
        return true;
    }
}
