package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A frame as tall as it is wide (a menu category tile), unless the square is turned off. */
public class SquareFrameByWidthLayout extends FrameLayout {
    private boolean preventSquare;

    public SquareFrameByWidthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreventSquare(boolean preventSquare) {
        if (this.preventSquare != preventSquare) {
            this.preventSquare = preventSquare;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, preventSquare ? heightMeasureSpec : widthMeasureSpec);
    }
}
