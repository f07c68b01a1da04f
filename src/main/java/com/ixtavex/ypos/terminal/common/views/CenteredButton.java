/*
 * Draws a button whose left compound icon and text are centered together as one block: gravity
 * pins the content to the left, and onDraw shifts the canvas right by half of the unused width
 * before the standard drawing runs.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class CenteredButton extends Button {
    public CenteredButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With left gravity the content always starts at the left padding, so the shift in onDraw
        // alone decides its horizontal position.
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float availWidth = width - getPaddingLeft() - getPaddingRight();

        int iconWidth = 0;
        int drawablePadding = 0;

        TransformationMethod transformation = getTransformationMethod();
        String text = (transformation != null ? transformation.getTransformation(getText(), this) : getText()).toString();
        float textWidth = getPaint().measureText(text);

        Drawable[] drawables = getCompoundDrawables();

        if (drawables[0] != null) {
            iconWidth = drawables[0].getIntrinsicWidth();
        }
        // The drawable padding counts only when both text and a left icon are present.
        if (textWidth > 0 && drawables[0] != null) {
            drawablePadding = getCompoundDrawablePadding();
        }

        float bodyWidth = textWidth + iconWidth + drawablePadding;
        // Example: width 300 with 20 px padding on each side, text 100, icon 24 and drawable
        // padding 8 give a body of 132 and a shift of (260 - 132) / 2 = 64.
        canvas.translate((availWidth - bodyWidth) / 2, 0);
        super.onDraw(canvas);
    }
}
