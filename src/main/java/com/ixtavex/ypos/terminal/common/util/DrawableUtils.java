package com.ixtavex.ypos.terminal.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

/**
 * Drawables placed in text.
 */
public class DrawableUtils {

    /**
     * A span that draws the drawable resource, at its own size, in place of the text it covers.
     */
    public static ImageSpan getImageSpan(Context context, int drawableResId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
    }
}
