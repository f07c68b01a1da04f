package com.ixtavex.ypos.terminal.common.util;

import android.content.Context;
import android.util.TypedValue;

import com.ixtavex.ypos.terminal.common.application.Application;

/**
 * Values of the current theme's attributes, and resource lookups the views need.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute (0 when it gives none). */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    public static int resolveColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int getColorAttr(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    /** The resource (a style, for instance) the theme gives the attribute, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getDimensionPx(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    public static int toPixels(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static String getString(int resId) {
        return Application.getInstance().getString(resId);
    }
}
