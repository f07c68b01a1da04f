/*
 * Hides or shows a view with a fade animation, or at once when UI animations are off in
 * AppSettings. fadeOut runs its callback after the view is gone. fadeIn makes the view visible and
 * runs its callback as soon as the fade starts.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixtavex.ypos.terminal.R;

import rx.functions.Action0;

public class ViewFader {
    public static void fadeOut(View view, Action0 callback) {
        // Any animation still attached is cleared first, so the check below sees the view without
        // it.
        view.clearAnimation();
        if (view.getVisibility() == View.GONE && view.getAnimation() == null)
            return;

        if (!AppSettings.isUiAnimations()) {
            view.setVisibility(View.GONE);

            if (callback != null)
                callback.call();

            return;
        }

        Animation fadeOut = AnimationUtils.loadAnimation(view.getContext(), R.anim.new_fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only at the end, so the view stays visible while it fades.
                view.setVisibility(View.GONE);

                if (callback != null)
                    callback.call();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        view.startAnimation(fadeOut);
    }

    public static void fadeIn(View view, Action0 callback) {
        // A visible view is skipped only when nothing is animating it, so fadeIn can take over
        // from a fade-out that is still running.
        if (view.getVisibility() == View.VISIBLE && view.getAnimation() == null)
            return;

        if (!AppSettings.isUiAnimations()) {
            view.setVisibility(View.VISIBLE);

            if (callback != null)
                callback.call();

            return;
        }

        Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.new_fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is shown at the start so the fade-in is drawn, and the callback fires
                // at that same moment.
                view.setVisibility(View.VISIBLE);

                if (callback != null)
                    callback.call();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(fadeIn);
    }
}
