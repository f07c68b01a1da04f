/*
 * Builds the looping tipping progress animation for a TippingFragment and starts it, storing the
 * drawable in the fragment's progressAnimation field so the fragment can stop it later. invoke is
 * the Function0 entry point. It only calls startProgressAnimation and returns Unit, so the
 * fragment can hold this object as a deferred action and run it once its enter transition has
 * ended.
 */
package com.zalsavel.payments.android.ui.payment;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.zalsavel.payments.android.ui.R.drawable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ProgressAnimationStarter extends Lambda implements Function0 {
    final TippingFragment fragment;

    @Override
    public Object invoke() {
        this.startProgressAnimation();
        return Unit.INSTANCE;
    }

    public final void startProgressAnimation() {
        // A new drawable is created on every call and replaces any earlier one in the field.
        // requireContext throws if the fragment is not attached to a context.
        this.fragment.progressAnimation = AnimatedVectorDrawableCompat.create(this.fragment.requireContext(), drawable.payment_tipping_animation);
        ImageView tippingProgress = this.fragment.tippingProgress;
        // Throws UninitializedPropertyAccessException while the fragment's view is not yet bound,
        // so this must run after onViewCreated.
        if (tippingProgress == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tippingProgress");
        }

        tippingProgress.setImageDrawable((Drawable) this.fragment.progressAnimation);
        AnimatedVectorDrawableCompat progressAnimation = this.fragment.progressAnimation;
        if (progressAnimation != null) {
            // Restarts the animation on the next frame each time it ends, so it keeps looping
            progressAnimation.registerAnimationCallback((Animatable2Compat.AnimationCallback) (new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    ImageView tippingProgress = fragment.tippingProgress;
                    if (tippingProgress == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tippingProgress");
                    }

                    // Starting on the next animation frame, rather than inside onAnimationEnd,
                    // lets the finished pass complete first. The runnable reads the field when it
                    // runs, so it starts whatever drawable the fragment holds at that moment.
                    tippingProgress.postOnAnimation((Runnable) (new Runnable() {
                        @Override
                        public final void run() {
                            AnimatedVectorDrawableCompat progressAnimation = ProgressAnimationStarter.this.fragment.progressAnimation;
                            if (progressAnimation != null) {
                                progressAnimation.start();
                            }

                        }
                    }));
                }
            }));
        }

        // Starts the first pass; each later pass comes from the end callback registered above.
        progressAnimation = this.fragment.progressAnimation;
        if (progressAnimation != null) {
            progressAnimation.start();
        }

    }

    ProgressAnimationStarter(TippingFragment fragment) {
        // The arity 0 matches Function0's no-argument invoke.
        super(0);
        this.fragment = fragment;
    }
}
