/*
 * Drawable and theme helpers for views. They tint drawables with a color filter, resolve theme
 * attributes to resource ids, and build baseline-aligned ImageSpans. The spans are cached per
 * drawable resource id, so repeated requests return the same instance.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.collection.SparseArrayCompat;

import com.ixtavex.ypos.terminal.common.application.Application;

public class ViewResources
{
    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Keyed by drawable resource id; a span made with the first caller's context is handed to
     * every later caller.
     */
    private static SparseArrayCompat<ImageSpan> imageSpanCache = new SparseArrayCompat<ImageSpan>();

    public static Drawable getTintedDrawable(int drawableResourceId, int colorResourceId)
    {
        // Drawable and color are loaded from the application's resources, not from an activity
        // theme.
        Resources resources = Application.getInstance().getResources();
        return tintDrawable(resources.getDrawable(drawableResourceId), resources.getColor(colorResourceId));
    }

    public static Drawable tintDrawable(Drawable drawable, int color)
    {
        // mutate gives the drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource. SRC_IN keeps the shape's alpha and replaces its color.
        drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static int getThemeResourceId(Context context, int attr)
    {
        // Resolves the attribute against the context's theme. getResourceId yields 0 when the
        // attribute is unset or not a reference. The array is recycled before returning.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
        int resourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resourceId;
    }

    public static ImageSpan createImageSpan(Context context, int resourceId)
    {
        Drawable drawable = context.getResources().getDrawable(resourceId);

        // An ImageSpan draws its drawable within the drawable's bounds, so they are set to its
        // intrinsic size first.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                           drawable.getIntrinsicHeight());

        return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }

    public static ImageSpan getImageSpan(Context context, int resourceId)
    {
        // A cache miss creates and stores the span; a hit skips loading the drawable again.
        ImageSpan imageSpan = imageSpanCache.get(resourceId);
        if (imageSpan == null)
        {
            imageSpan = createImageSpan(context, resourceId);
            imageSpanCache.put(resourceId, imageSpan);
        }
        return imageSpan;
    }

}
