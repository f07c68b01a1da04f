package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** A button that shrinks a little while it is pressed (the modifier rows' add and remove buttons). */
public class ScalingButton extends AppCompatButton {
    private static final float PRESSED_SCALE = 0.9f;

    public ScalingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        float scale = pressed ? PRESSED_SCALE : 1f;
        setScaleX(scale);
        setScaleY(scale);
    }
}
