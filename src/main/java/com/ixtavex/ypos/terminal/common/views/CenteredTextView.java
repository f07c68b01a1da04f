/*
 * Text view that draws its text together with its left compound drawable centred horizontally, by
 * shifting the left-gravity rendering across the canvas.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.method.TransformationMethod;
import android.view.Gravity;

public class CenteredTextView extends BaseTextView
{
    public CenteredTextView(Context context)
    {
        super(context);
        // Left gravity gives onDraw a fixed start point to translate from; vertical centring is
        // left to the framework.
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float xOffset = 0;
        float contentWidth = 0;
        int canvasWidth = getWidth();
        float availableWidth = canvasWidth - getPaddingLeft() - getPaddingRight();
        float measuredTextWidth;
        TransformationMethod transformation = getTransformationMethod();
        // Measures the text as displayed, i.e. after any transformation method such as password
        // masking.
        CharSequence text = transformation != null ? transformation.getTransformation(getText(), this) : getText();
        String cleanString = text.toString();

        measuredTextWidth = getPaint().measureText(cleanString);

        Drawable drawable = getCompoundDrawables()[0];
        float drawableWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;

        contentWidth += measuredTextWidth;
        contentWidth += drawableWidth;

        // The drawable padding counts only when both text and a left drawable are present.
        if (measuredTextWidth > 0 && drawable != null)
        {
            contentWidth += getCompoundDrawablePadding();
        }

        // Example: available width 200, text 100, drawable 20 and padding 10 give content width
        // 130 and a shift of 35.
        xOffset = (availableWidth - contentWidth) / 2;

        // Shift the left-aligned content so the text and its left drawable end up centred horizontally.
        canvas.translate(xOffset, 0);
        super.onDraw(canvas);
    }
}
