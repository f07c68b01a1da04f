/*
 * Slides views in from one edge and out toward another by setting Slide's edge just before each
 * appear or disappear animator is built. Both edges default to bottom in code; when inflated,
 * integer attributes 0 to 3 map to start, end, top and bottom.
 */
package com.zalsavel.payments.android.ui.transition;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.transition.Slide;
import androidx.transition.TransitionValues;

import com.zalsavel.payments.android.ui.R;

final class SlideInOut extends Slide {
    //region Fields

    private int inEdge = Gravity.BOTTOM;
    /**
     * BOTTOM holds only for the no-arg constructor; XML inflation overwrites both fields.
     */
    private int outEdge = Gravity.BOTTOM;

    //endregion

    //region Constructors

    public SlideInOut() {

    }

    /**
     * {@code Constructor} needed by Android to support inflation from a layout.
     */
    public SlideInOut(@NonNull final Context context, @NonNull final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideInOut);
        try {
            // A missing attribute reads as 0 and so becomes START, not BOTTOM.
            inEdge = toGravity(typedArray.getInteger(R.styleable.SlideInOut_inEdge, 0));
            outEdge = toGravity(typedArray.getInteger(R.styleable.SlideInOut_outEdge, 0));
        } finally {
            typedArray.recycle();
        }
    }

    //endregion

    //region Core

    @Nullable
    @Override
    public Animator onAppear(@NonNull final ViewGroup sceneRoot, @NonNull final View view, @Nullable final TransitionValues startValues, @Nullable final TransitionValues endValues) {
        // setSlideEdge changes Slide's shared state, so it must run before delegating; each call
        // resets the edge for the animator about to be made.
        setSlideEdge(inEdge);
        return super.onAppear(sceneRoot, view, startValues, endValues);
    }

    @Nullable
    @Override
    public Animator onDisappear(@NonNull final ViewGroup sceneRoot, @NonNull final View view, @Nullable final TransitionValues startValues, @Nullable final TransitionValues endValues) {
        setSlideEdge(outEdge);
        return super.onDisappear(sceneRoot, view, startValues, endValues);
    }

    //endregion

    //region Helpers

    @SuppressLint({"RtlHardcoded", "WrongConstant"})
    private final int toGravity(final int value) {
        // Values outside 0 to 3 throw an AssertionError, so a bad XML value fails at inflation.
        switch (value) {
            case 0:
                return Gravity.START;
            case 1:
                return Gravity.END;
            case 2:
                return Gravity.TOP;
            case 3:
                return Gravity.BOTTOM;
            default:
                throw new AssertionError("Unknown value " + value);
        }
    }

    //endregion
}
