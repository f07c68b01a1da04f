/*
 * Extends the Material bottom-sheet behavior with a lock flag that is read on every touch and
 * nested-scroll callback. While locked, each boolean hook returns false and each void hook skips
 * the superclass, so neither a drag on the sheet nor scrolling inside it moves the sheet.
 * Unlocked, every call goes straight to BottomSheetBehavior. Because the flag is read per event,
 * setLocked takes effect on the next callback.
 */
package com.zalsavel.ui.components.modal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Objects;

public final class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * False by default, so a new behavior acts like a plain bottom sheet.
     */
    private boolean locked;

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        // A null context throws NullPointerException here, before the superclass reads the
        // attributes.
        super(Objects.requireNonNull(context), attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!locked) {
            return super.onInterceptTouchEvent(parent, child, event);
        }

        // Not intercepting leaves the touch stream to the sheet's children.
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return !locked ? super.onTouchEvent(parent, child, event) : false;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes) {
        // Returning false declines the nested scroll, so CoordinatorLayout does not send this
        // behavior the pre-scroll, stop or fling calls for that gesture.
        return !locked ? super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes) : false;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
        return !locked ? super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type) : false;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        // Leaving consumed untouched lets the scrolling child keep the whole dx and dy.
        if (!locked) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {
        if (!locked) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        // If the lock is set between the start and stop of one scroll, the superclass sees the
        // start but not the stop.
        if (!locked) {
            super.onStopNestedScroll(coordinatorLayout, child, target);
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int type) {
        if (!locked) {
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
        }
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        if (!locked) {
            return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
        }
        return false;
    }
}
