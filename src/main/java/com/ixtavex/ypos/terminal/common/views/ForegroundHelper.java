/*
 * Lets a view draw a foreground drawable: the owning view constructs it with itself, calls
 * loadAttributes from its constructor, and forwards its layout, size, drawable-state, hotspot and
 * draw callbacks to the matching methods. Changes to the drawable, gravity or size only set
 * boundsChanged and request layout; draw recomputes the drawable's bounds from the gravity on the
 * next pass and then paints it.
 */
package com.ixtavex.ypos.terminal.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * Draws a view's android:foreground where the framework does not (below API 23), as the
 * foreground-compat library the first commit used: the drawable is placed by its gravity over
 * the view's bounds, follows the view's state and hotspot, and is drawn after the children.
 */
public class ForegroundHelper {

    // Sorted by attribute id, as obtainStyledAttributes needs.
    private static final int[] ATTRS = {android.R.attr.foreground, android.R.attr.foregroundGravity};

    /**
     * The host view; the drawable's callback, scheduling and invalidations go to it.
     */
    private final View view;
    private final Rect selfBounds = new Rect();
    private final Rect overlayBounds = new Rect();
    private Drawable foreground;
    private int gravity = Gravity.FILL;
    /**
     * Set by every change that can move the drawable; cleared only in draw.
     */
    private boolean boundsChanged;

    public ForegroundHelper(View view) {
        this.view = view;
    }

    public void loadAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, defStyleRes);
        // Index 1 is foregroundGravity and 0 the drawable, matching ATTRS; a missing gravity keeps
        // the current value.
        setForegroundGravity(a.getInt(1, gravity));
        Drawable drawable = a.getDrawable(0);
        if (drawable != null) {
            setForeground(drawable);
        }
        a.recycle();
    }

    public int getForegroundGravity() {
        return gravity;
    }

    public void setForegroundGravity(int newGravity) {
        // An axis left unset gets START or TOP, so CENTER_HORIZONTAL alone becomes
        // CENTER_HORIZONTAL|TOP.
        if ((newGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            newGravity |= Gravity.START;
        }
        if ((newGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            newGravity |= Gravity.TOP;
        }
        if (gravity != newGravity) {
            gravity = newGravity;
            boundsChanged = true;
            view.requestLayout();
        }
    }

    public Drawable getForeground() {
        return foreground;
    }

    public void setForeground(Drawable drawable) {
        if (foreground == drawable) {
            return;
        }
        // The old drawable is detached and its scheduled frames dropped so it no longer redraws or
        // animates this view.
        if (foreground != null) {
            foreground.setCallback(null);
            view.unscheduleDrawable(foreground);
        }
        foreground = drawable;
        if (drawable != null) {
            // With the view as callback an animated or stateful drawable can redraw it; the state
            // is synced at once instead of waiting for the next state change.
            drawable.setCallback(view);
            if (drawable.isStateful()) {
                drawable.setState(view.getDrawableState());
            }
        }
        boundsChanged = true;
        view.requestLayout();
        view.invalidate();
    }

    public void jumpToCurrentState() {
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    public void onDrawableStateChanged() {
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(view.getDrawableState());
        }
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boundsChanged |= changed;
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        boundsChanged = true;
    }

    public void draw(Canvas canvas) {
        if (foreground == null) {
            return;
        }
        if (boundsChanged) {
            boundsChanged = false;
            selfBounds.set(0, 0, view.getWidth(), view.getHeight());
            // The intrinsic size places the drawable unless the gravity fills an axis; the layout
            // direction resolves START and END.
            Gravity.apply(gravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(),
                    selfBounds, overlayBounds, view.getLayoutDirection());
            foreground.setBounds(overlayBounds);
        }
        foreground.draw(canvas);
    }

    public void onHotspotChanged(float x, float y) {
        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }
}
