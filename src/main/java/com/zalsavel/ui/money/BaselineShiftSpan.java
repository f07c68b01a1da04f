/*
 * Shifts text by a fraction of the paint's ascent, in both the measure and draw passes so layout
 * matches rendering.
 */
package com.zalsavel.ui.money;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

final class BaselineShiftSpan extends MetricAffectingSpan {

    private final float ratio;

    public BaselineShiftSpan(float ratio) {
        this.ratio = ratio;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyTransformation(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTransformation(paint);
    }

    private void applyTransformation(TextPaint paint) {
        // Ascent is negative, so a positive ratio raises the text: an ascent of -40 with ratio 0.5
        // adds -20 to baselineShift.
        paint.baselineShift += (int) (paint.ascent() * ratio);
    }

}
