/*
 * Builds FrameLayout and LinearLayout params from dp values, and resizes existing views in px.
 * Builders pass sizes through size(), which converts dp with DeviceUtils.dpToPx but leaves
 * negative values alone, and pass margins straight to dpToPx. The createFrame, createParams,
 * frameLayoutParams and createWithGravity names forward to create unchanged. The apply and set
 * methods edit a view's current params in place and then apply them with setLayoutParams or
 * requestLayout.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixtavex.ypos.terminal.common.util.DeviceUtils;

/**
 * Layout params built in code: sizes and margins in dp (MATCH_PARENT and WRAP_CONTENT pass as
 * they are), frame params unless the name says linear or weighted; and the px size setters of
 * existing views.
 */
public final class LayoutParamsFactory {

    private LayoutParamsFactory() {
    }

    /**
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so they pass unchanged, while 48
     * becomes 48 dp in px.
     */
    private static int size(float dp) {
        return dp < 0 ? (int) dp : DeviceUtils.dpToPx(dp);
    }

    public static FrameLayout.LayoutParams create(int width, int height) {
        return new FrameLayout.LayoutParams(size(width), size(height));
    }

    public static FrameLayout.LayoutParams create(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(size(width), size(height), gravity);
    }

    public static FrameLayout.LayoutParams create(int width, int height, float left, float top, float right, float bottom) {
        // -1 is FrameLayout's unspecified gravity, so the child falls back to the frame's default
        // placement.
        return create(width, height, -1, left, top, right, bottom);
    }

    public static FrameLayout.LayoutParams create(int width, int height, int gravity, float left, float top, float right, float bottom) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size(width), size(height), gravity);
        // Margins skip size(), so every margin, even a negative one, is read as dp.
        params.setMargins(DeviceUtils.dpToPx(left), DeviceUtils.dpToPx(top), DeviceUtils.dpToPx(right), DeviceUtils.dpToPx(bottom));
        return params;
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity) {
        return create(width, height, gravity);
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity, float left, float top, float right, float bottom) {
        return create(width, height, gravity, left, top, right, bottom);
    }

    public static FrameLayout.LayoutParams createParams(int width, int height) {
        return create(width, height);
    }

    public static FrameLayout.LayoutParams createParams(int width, int height, int gravity) {
        return create(width, height, gravity);
    }

    public static FrameLayout.LayoutParams createParams(int width, int height, int gravity, float left, float top, float right, float bottom) {
        return create(width, height, gravity, left, top, right, bottom);
    }

    public static FrameLayout.LayoutParams frameLayoutParams(int width, int height) {
        return create(width, height);
    }

    public static FrameLayout.LayoutParams createWithGravity(int width, int height, int gravity) {
        return create(width, height, gravity);
    }

    public static LinearLayout.LayoutParams linear(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(size(width), size(height), weight);
    }

    public static LinearLayout.LayoutParams createWeighted(int width, int height, float weight, float left, float top, float right, float bottom) {
        LinearLayout.LayoutParams params = linear(width, height, weight);
        params.setMargins(DeviceUtils.dpToPx(left), DeviceUtils.dpToPx(top), DeviceUtils.dpToPx(right), DeviceUtils.dpToPx(bottom));
        return params;
    }

    public static LinearLayout.LayoutParams createLinearLayoutParams(int width, int height, int gravity, float left, float top, float right, float bottom) {
        // Weight 0 lets the view take only its own size; the gravity is set after the margins.
        LinearLayout.LayoutParams params = createWeighted(width, height, 0, left, top, right, bottom);
        params.gravity = gravity;
        return params;
    }

    /** Sets the view's height, in px. */
    public static void applyHeight(int height, View view) {
        if (view != null) {
            // The view must already have params, set directly or from its parent; only a null view
            // is skipped.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /** Sets the view's width, in px. */
    public static void applyWidth(int width, View view) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    /** The height kept free below the view (its bottom margin), for a keypad over its lower part. */
    public static void setHeight(int height, View view) {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = height;
        // Needs a non-null view whose params are margin params; the field is changed in place, so
        // the layout request makes it take effect.
        view.requestLayout();
    }

    /**
     * Same as applyWidth: px, and a null view is skipped.
     */
    public static void setWidth(int width, View view) {
        applyWidth(width, view);
    }

    /** Narrows the view to the width when it is wider. */
    public static void setMaxWidth(int width, View view) {
        // A negative width, MATCH_PARENT or WRAP_CONTENT, always gets the cap; with a cap of 400,
        // 500 becomes 400 while 300 stays.
        if (view != null && (view.getLayoutParams().width < 0 || view.getLayoutParams().width > width)) {
            applyWidth(width, view);
        }
    }
}
