/*
 * Animates a view's scaleX and scaleY between a start and an end scale, set in code or from XML.
 * Each capture step stores, under two private keys, either the configured scale applied to both
 * axes or the view's current scale per axis. createAnimator reads the four numbers back, capturing
 * end values from the start view when none exist, and plays an X and a Y ObjectAnimator together.
 * When each animator ends, it restores the scale the view had before the animation began.
 */
package com.zalsavel.payments.android.ui.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;

import com.zalsavel.payments.android.ui.R;

import java.util.Map;

/**
 * Basic Transition definition class that can also be created from the layout files.
 */
public final class Scale extends Transition {
    /**
     * Keys for the captured X and Y scales in TransitionValues.values; capture and createAnimator
     * must use the same strings.
     */
    private static final String SCALE_TRANSITION_PROP_SCALE_X = "zalsavel:transition:scale:x";
    private static final String SCALE_TRANSITION_PROP_SCALE_Y = "zalsavel:transition:scale:y";

    //region Fields

    private float startScale = -1.0f;
    /**
     * -1 marks an unset scale, meaning the view's current scale is used, so a scale of exactly -1
     * can't be requested.
     */
    private float endScale = -1.0f;

    //endregion

    //region Constructors

    public Scale() {

    }

    /**
     * {@code Constructor} needed by Android to support inflation from a layout.
     *
     * @param context    the given {@code Context}.
     * @param attributes the given {@code AttributeSet}.
     */
    public Scale(@NonNull final Context context, @NonNull final AttributeSet attributes) {
        super(context, attributes);
        final TypedArray attr = context.obtainStyledAttributes(attributes, R.styleable.Scale);
        try {
            // Attributes absent from the XML keep the -1 default.
            startScale = attr.getFloat(R.styleable.Scale_startScale, -1.0f);
            endScale = attr.getFloat(R.styleable.Scale_endScale, -1.0f);
        } finally {
            attr.recycle();
        }
    }

    //region Setters

    /**
     * This defines initial scale that the {@code View} should align with.
     *
     * @param startScale the given scale.
     */
    public final void setStartScale(final float startScale) {
        this.startScale = startScale;
    }

    /**
     * This defines the animated scale that the {@code View} should align with.
     *
     * @param endScale the given scale.
     */
    public final void setEndScale(final float endScale) {
        this.endScale = endScale;
    }

    //endregion

    //endregion

    //region Core

    @Override
    public void captureStartValues(@NonNull final TransitionValues transitionValues) {
        // With startScale 0.5 both axes store 0.5; left at -1, a view at scaleX 1.0 and scaleY 2.0
        // stores 1.0 and 2.0. The floats are autoboxed to Float, which the casts in createAnimator
        // rely on.
        transitionValues.values.put(SCALE_TRANSITION_PROP_SCALE_X, startScale == -1.0f ? transitionValues.view.getScaleX() : startScale);
        transitionValues.values.put(SCALE_TRANSITION_PROP_SCALE_Y, startScale == -1.0f ? transitionValues.view.getScaleY() : startScale);
    }

    @Override
    public void captureEndValues(@NonNull final TransitionValues transitionValues) {
        // Same rule as the start capture, using endScale.
        transitionValues.values.put(SCALE_TRANSITION_PROP_SCALE_X, endScale == -1.0f ? transitionValues.view.getScaleX() : endScale);
        transitionValues.values.put(SCALE_TRANSITION_PROP_SCALE_Y, endScale == -1.0f ? transitionValues.view.getScaleY() : endScale);
    }

    @Nullable
    @Override
    public Animator createAnimator(@NonNull final ViewGroup sceneRoot, @Nullable final TransitionValues startValuesIn, @Nullable final TransitionValues endValuesIn) {
        // No start values gives no animation; a missing X or Y scale at either end also returns
        // null below.
        if (startValuesIn == null) {
            return null;
        }

        final Map<String, Object> startValuesMap = startValuesIn.values;
        final Float startScaleCaptured = (Float) (startValuesMap != null ? startValuesMap.get(SCALE_TRANSITION_PROP_SCALE_X) : null);
        if (startScaleCaptured != null) {

            final float startScaleX = startScaleCaptured;
            final Float startScaleCaptured2 = (Float) (startValuesMap != null ? startValuesMap.get(SCALE_TRANSITION_PROP_SCALE_Y) : null);
            if (startScaleCaptured2 != null) {

                final float startScaleY = startScaleCaptured2;
                final TransitionValues endValues;
                if (endValuesIn != null) {
                    endValues = endValuesIn;
                } else {
                    // With no end values, the end is captured now from the start view, so a
                    // configured endScale still applies, or, if unset, the view's present scale.
                    endValues = new TransitionValues(startValuesIn.view);
                    captureEndValues(endValues);
                }

                final Map<String, Object> endValuesMap = endValues.values;
                final Float endScaleCaptured = (Float) (endValuesMap != null ? endValuesMap.get(SCALE_TRANSITION_PROP_SCALE_X) : null);
                if (endScaleCaptured != null) {

                    final float endScaleX = endScaleCaptured;
                    final Float endScaleCaptured2 = (Float) (endValuesMap != null ? endValuesMap.get(SCALE_TRANSITION_PROP_SCALE_Y) : null);
                    if (endScaleCaptured2 != null) {
                        final float endScaleY = endScaleCaptured2;
                        return createAnimator(startValuesIn.view, startScaleX, endScaleX, startScaleY, endScaleY);
                    }
                    return null;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    private final Animator createAnimator(final View view, final float startX, final float endX, final float startY, final float endY) {
        // Equal start and end on both axes need no animator.
        if (startX == endX && startY == endY) {
            return null;
        }

        // Saves the view's scale as it stands now, before it is forced to the start scale, so the
        // end listeners can put it back.
        view.setTag(R.id.scale_transition_saved_scale_x, view.getScaleX());
        view.setTag(R.id.scale_transition_saved_scale_y, view.getScaleY());

        view.setScaleX(startX);
        view.setScaleY(startY);
        final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", startX, endX);
        scaleXAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // The view returns to the saved scale, or 1.0 if the tag is missing, rather than
                // staying at endX: a view at 1.0 animated from 0.5 to 1.2 finishes at 1.0.
                final Float value = (Float) view.getTag(R.id.scale_transition_saved_scale_x);
                view.setScaleX(value != null ? value : 1.0f);
            }
        });

        final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", startY, endY);
        scaleYAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                final Float value = (Float) view.getTag(R.id.scale_transition_saved_scale_y);
                view.setScaleY(value != null ? value : 1.0f);
            }
        });

        // Both axes run at once inside one Animator returned to the transition.
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleXAnimator, scaleYAnimator);
        return set;
    }

    //endregion
}
