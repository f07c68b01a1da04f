/*
 * Lets a bounds-change transition borrow its start or end bounds from another view, named by a
 * source or target id. Each capture step searches outward from the transitioning view's parent for
 * that id. ChangeBounds captures the found view's values, and these are copied into the
 * transitioning view's values. createAnimator then hands these mixed values to ChangeBounds, so
 * the view moves from the source's bounds or toward the target's. With an id of -1, or no match,
 * it behaves as plain ChangeBounds.
 */
package com.zalsavel.payments.android.ui.transition;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionValues;

import com.zalsavel.payments.android.ui.R;

import java.util.Map;

/**
 * This transition takes into account the bounds of another view, looked up by id among the
 * ancestors of the transitioning view, for its start or end values.
 */
public final class ChangeBoundsByTarget extends ChangeBounds {
    //region Fields

    private int sourceId = -1;
    /**
     * -1 means no id was given, in code or in XML, and turns off the borrowing for that side.
     */
    private int targetId = -1;

    //endregion

    //region Constructors

    public ChangeBoundsByTarget() {

    }

    /**
     * {@code Constructor} needed by Android to support inflation from a layout.
     */
    @SuppressLint("NewApi")
    public ChangeBoundsByTarget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Reads both ids from the styleable; a missing attribute keeps -1, and the finally block
        // recycles the TypedArray even if reading throws.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChangeBoundsByTarget);
        try {
            sourceId = typedArray.getResourceId(R.styleable.ChangeBoundsByTarget_sourceId, -1);
            targetId = typedArray.getResourceId(R.styleable.ChangeBoundsByTarget_targetId, -1);
        } finally {
            typedArray.recycle();
        }
    }

    //endregion

    //region Core

    @Override
    public void captureStartValues(final TransitionValues transitionValues) {
        // The source view's values are captured into a separate TransitionValues and each entry is
        // copied into this view's map, so ChangeBounds sees the source's bounds as this view's
        // start. The early return skips capturing the view's own start values, which would
        // overwrite the copied ones.
        if (sourceId != -1) {
            final TransitionValues sourceStartValues = createTransitionalValues(sourceId, transitionValues.view);
            if (sourceStartValues != null) {
                super.captureStartValues(sourceStartValues);
                for (final Map.Entry<String, Object> entry : sourceStartValues.values.entrySet()) {
                    final String key = entry.getKey();
                    final Object value = entry.getValue();
                    final Map<String, Object> extras = transitionValues.values;
                    if (extras == null) {
                        continue;
                    }
                    extras.put(key, value);
                }
                return;
            }
        }
        super.captureStartValues(transitionValues);
    }

    @Override
    public void captureEndValues(final TransitionValues transitionValues) {
        // Mirrors the start case: the target view's values stand in as end values, and if no
        // ancestor holds the target id the view's own end values are captured.
        if (targetId != -1) {
            final TransitionValues sourceEndValues = createTransitionalValues(targetId, transitionValues.view);
            if (sourceEndValues != null) {
                super.captureEndValues(sourceEndValues);
                for (final Map.Entry<String, Object> entry : sourceEndValues.values.entrySet()) {
                    final String key = entry.getKey();
                    final Object value = entry.getValue();
                    final Map<String, Object> extras = transitionValues.values;
                    if (extras == null) {
                        continue;
                    }
                    extras.put(key, value);
                }
                return;
            }
        }
        super.captureEndValues(transitionValues);
    }

    @Override
    public Animator createAnimator(final ViewGroup sceneRoot, final TransitionValues startValuesIn, final TransitionValues endValuesIn) {
        final TransitionValues endValuesCaptured;
        if (endValuesIn != null) {
            endValuesCaptured = endValuesIn;
        } else {
            // No end values means the view has no end state; the target's bounds are captured
            // instead and the view is pointed back at the starting view so ChangeBounds moves that
            // view. No target found means no animator.
            endValuesCaptured = createTransitionalValues(targetId, startValuesIn != null ? startValuesIn.view : null);
            if (endValuesCaptured == null) {
                return null;
            }
            super.captureEndValues(endValuesCaptured);
            endValuesCaptured.view = startValuesIn != null ? startValuesIn.view : null;
        }
        return super.createAnimator(sceneRoot, startValuesIn, endValuesCaptured);
    }

    //endregion

    //region Helpers

    private @Nullable
    final TransitionValues createTransitionalValues(final int id, @Nullable final View view) {
        // The search starts at the parent and stops at the first parent that is not a ViewGroup.
        // findViewById checks the group and all descendants, so the nearest ancestor wins: for a
        // view in FrameLayout A inside LinearLayout B, with the id on a sibling of A, A finds
        // nothing and B returns the sibling.
        final ViewParent viewParent = view != null ? view.getParent() : null;
        ViewGroup viewGroup = (ViewGroup) (!(viewParent instanceof ViewGroup) ? null : viewParent);

        // Walks up the ancestors until one of them contains a view with the given id.
        while (viewGroup != null) {
            final View targetView = viewGroup.findViewById(id);
            if (targetView != null) {
                return new TransitionValues(targetView);
            }
            final ViewParent viewParentParent = viewGroup.getParent();
            viewGroup = (ViewGroup) (viewParentParent instanceof ViewGroup ? viewParentParent : null);
        }
        return null;
    }

    //endregion
}
