package com.zalsavel.payments.android.ui.util;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

/**
 * This callback restarts the given {@link Animatable} each time its animation ends.
 */
public final class AnimatableRestarter extends Animatable2Compat.AnimationCallback {
    //region Fields

    private final View view;
    private final Animatable animation;

    //endregion

    //region Constructors

    /**
     * Default constructor.
     *
     * @param view      the given {@code View} that is displaying the {@link Animatable}.
     * @param animation the given {@link Animatable} that will be restarted.
     */
    public AnimatableRestarter(final View view, final Animatable animation) {
        this.view = view;
        this.animation = animation;
    }

    //endregion

    //region Core

    @Override
    public void onAnimationEnd(final Drawable drawable) {
        view.postOnAnimation(new Runnable() {
            @Override
            public final void run() {
                animation.start();
            }
        });
    }

    //endregion
}
