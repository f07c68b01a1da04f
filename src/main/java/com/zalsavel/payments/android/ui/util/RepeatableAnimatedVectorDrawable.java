/*
 * Plays an animated vector drawable in an ImageView on a loop. The drawable is built lazily from
 * the resource id on first start. start shows it and attaches an AnimatableRestarter so each run
 * restarts it. stop and isRunning only act on a drawable that has already been built.
 */
package com.zalsavel.payments.android.ui.util;

import android.annotation.SuppressLint;
import android.graphics.drawable.Animatable;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

@SuppressLint("RestrictedApi")
public final class RepeatableAnimatedVectorDrawable implements Animatable {
    //region Fields

    private final ImageView view;
    private final int id;
    private Lazy<? extends AnimatedVectorDrawableCompat> animation;

    //endregion

    //region Constructors

    public RepeatableAnimatedVectorDrawable(final ImageView view, final int id) {
        this.view = view;
        this.id = id;
        // Creation is deferred to start, so stop or isRunning called earlier never inflate the
        // resource.
        animation = LazyKt.lazy(new Function0<AnimatedVectorDrawableCompat>() {
            @Override
            public AnimatedVectorDrawableCompat invoke() {
                return AnimatedVectorDrawableCompat.create(view.getContext(), id);
            }
        });
    }

    //endregion

    //region Core

    @Override
    public void start() {
        view.setImageDrawable(animation.getValue());
        final AnimatedVectorDrawableCompat drawable = animation.getValue();
        // create may return null, which leaves the view blank; a drawable already running gets no
        // second callback, so repeated start calls don't stack restarters.
        if (drawable != null && !drawable.isRunning()) {
            drawable.registerAnimationCallback(new AnimatableRestarter(view, drawable));
            drawable.start();
        }
    }

    @Override
    public void stop() {
        final Lazy<? extends AnimatedVectorDrawableCompat> animation = this.animation;
        if (animation.isInitialized()) {
            final AnimatedVectorDrawableCompat drawable = animation.getValue();
            if (drawable != null) {
                // Callbacks are cleared before stopping so the restarter can't start it again when
                // this run ends.
                drawable.clearAnimationCallbacks();
                drawable.stop();
            }
        }
    }

    @Override
    public boolean isRunning() {
        final Lazy<? extends AnimatedVectorDrawableCompat> animation = this.animation;
        if (!animation.isInitialized()) {
            return false;
        }
        final AnimatedVectorDrawableCompat drawable = animation.getValue();
        return drawable != null && drawable.isRunning();
    }

    //endregion
}
