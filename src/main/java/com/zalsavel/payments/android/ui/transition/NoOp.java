package com.zalsavel.payments.android.ui.transition;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

/**
 * Basic "No OP" Transition definition class that can also be created from the layout files.
 */
public final class NoOp extends Visibility {
    //region Constructors

    public NoOp() {

    }

    /**
     * {@code Constructor} needed by Android to support inflation from a layout.
     */
    public NoOp(@NonNull final Context context, @NonNull final AttributeSet attrs) {
        super(context, attrs);
    }

    //endregion

    //region Core

    @Nullable
    @Override
    public Animator onAppear(@NonNull final ViewGroup sceneRoot, @NonNull final View view, @Nullable final TransitionValues startValues, @Nullable final TransitionValues endValues) {
        return ValueAnimator.ofFloat(0.0f, 1000.0f);
    }

    @Nullable
    @Override
    public Animator onDisappear(@NonNull final ViewGroup sceneRoot, @NonNull final View view, @Nullable final TransitionValues startValues, @Nullable final TransitionValues endValues) {
        return ValueAnimator.ofFloat(0.0f, 1000.0f);
    }

    //endregion
}
