package com.ixtavex.ypos.terminal.common.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.common.util.DeviceUtils;

/**
 * Layout params for views added in code. Sizes and margins of the create methods are in dp;
 * MATCH_PARENT and WRAP_CONTENT (negative) pass through. The set/apply methods take pixels.
 */
public final class LayoutParamsFactory {

    private LayoutParamsFactory() {
    }

    private static int size(int dp) {
        return dp < 0 ? dp : DeviceUtils.dpToPx(dp);
    }

    private static <T extends ViewGroup.MarginLayoutParams> T margins(T params, float left, float top, float right, float bottom) {
        params.setMargins(DeviceUtils.dpToPx(left), DeviceUtils.dpToPx(top), DeviceUtils.dpToPx(right), DeviceUtils.dpToPx(bottom));
        return params;
    }

    public static FrameLayout.LayoutParams create(int width, int height) {
        return new FrameLayout.LayoutParams(size(width), size(height));
    }

    public static FrameLayout.LayoutParams create(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(size(width), size(height), gravity);
    }

    public static FrameLayout.LayoutParams create(int width, int height, float left, float top, float right, float bottom) {
        return margins(create(width, height), left, top, right, bottom);
    }

    public static FrameLayout.LayoutParams create(int width, int height, int gravity, float left, float top, float right, float bottom) {
        return margins(create(width, height, gravity), left, top, right, bottom);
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

    public static FrameLayout.LayoutParams createWithGravity(int width, int height, int gravity) {
        return create(width, height, gravity);
    }

    public static FrameLayout.LayoutParams frameLayoutParams(int width, int height) {
        return create(width, height);
    }

    public static LinearLayout.LayoutParams linear(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(size(width), size(height), weight);
    }

    public static LinearLayout.LayoutParams createWeighted(int width, int height, float weight, float left, float top, float right, float bottom) {
        return margins(linear(width, height, weight), left, top, right, bottom);
    }

    public static LinearLayout.LayoutParams createLinearLayoutParams(int width, int height, int gravity, float left, float top, float right, float bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size(width), size(height));
        params.gravity = gravity;
        return margins(params, left, top, right, bottom);
    }

    /** Sets the view's layout width in pixels; a missing view is skipped. */
    public static void setWidth(int width, View view) {
        if (view != null && view.getLayoutParams() != null) {
            view.getLayoutParams().width = width;
            view.requestLayout();
        }
    }

    /** Sets the view's layout height in pixels; a missing view is skipped. */
    public static void setHeight(int height, View view) {
        if (view != null && view.getLayoutParams() != null) {
            view.getLayoutParams().height = height;
            view.requestLayout();
        }
    }

    public static void applyWidth(int width, View view) {
        setWidth(width, view);
    }

    public static void applyHeight(int height, View view) {
        setHeight(height, view);
    }

    /** Keeps the view no wider than maxWidth pixels. */
    public static void setMaxWidth(int maxWidth, View view) {
        if (view instanceof TextView) {
            ((TextView) view).setMaxWidth(maxWidth);
        } else if (view != null && view.getLayoutParams() != null
                && (view.getLayoutParams().width < 0 || view.getLayoutParams().width > maxWidth)) {
            setWidth(maxWidth, view);
        }
    }
}
