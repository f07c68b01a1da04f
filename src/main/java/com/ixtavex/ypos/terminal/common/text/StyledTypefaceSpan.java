/*
 * Applies a typeface and an optional color to text through one helper used for both measuring and
 * drawing, so line metrics match the rendered glyphs.
 */
package com.ixtavex.ypos.terminal.common.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class StyledTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;
    private final int color;

    public StyledTypefaceSpan(Typeface typeface, int color) {
        this.typeface = typeface;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        applyStyle(tp);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        applyStyle(p);
    }

    private void applyStyle(Paint paint) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Styles the old typeface had but the new one lacks are faked: old BOLD_ITALIC (3) with an
        // ITALIC (2) typeface gives 3 & ~2 = 1, so only fake bold.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
        // Integer.MAX_VALUE marks no color, leaving the paint's color as is.
        if (color != Integer.MAX_VALUE) {
            paint.setColor(color);
        }
    }
}
