/*
 * Drives an error panel with a message label and a retry button, fading it in and out over 200 ms
 * when animated is true. showError fills the label from the PosFail and shows the panel. Pressing
 * retry first hides the panel and then runs the caller's listener.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;

public class ErrorUIViewHolder {
    @BindView(R.id.error_label) TextView errorLabel;
    @BindView(R.id.try_again_button) Button   tryAgainButton;
    @BindView(R.id.error_ui) View     rootView;

    private final boolean animated;
    private final Unbinder unbinder;

    public ErrorUIViewHolder(View view, View.OnClickListener onTryAgain, boolean animated) {
        // Binding has to run first: until it does, tryAgainButton is null.
        this.unbinder = ButterKnife.bind(this, view);
        this.animated = animated;
        tryAgainButton.setOnClickListener(v -> onTryAgainClicked(onTryAgain, v));
    }

    private void onTryAgainClicked(View.OnClickListener onTryAgain, View v) {
        // The hide starts before the listener runs; when animated, the panel becomes GONE only
        // after the 200 ms fade ends.
        hideAnimated();

        onTryAgain.onClick(v);
    }

    public void hideAnimated() {
        // A holder created without animation hides at once; a panel that is already gone is not
        // animated again.
        if (rootView.getVisibility() == View.GONE) return;
        if (!animated) {
            hideImmediately();
            return;
        }

        rootView.animate().alpha(0f)
                .setDuration(200L)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(this::hideImmediately)
                .start();
    }

    private void hideImmediately() {
        rootView.setVisibility(View.GONE);
    }

    public void showError(PosFail fail, boolean retry) {
        errorLabel.setText(fail.getErrorDescription(rootView.getContext()).message);

        // A NO_RESULTS failure never shows the retry button, even when retry is true.
        retry = retry && !fail.isType(PosFailType.NO_RESULTS);

        rootView.setVisibility(View.VISIBLE);
        tryAgainButton.setVisibility(retry ? View.VISIBLE : View.GONE);

        // Without animation the panel is shown at once, with no fade-in.
        if (!animated) return;

        // Resets the alpha to 0 so the fade-in starts from fully transparent, even after an
        // earlier fade-out left the alpha at 0 or a full show left it at 1.
        rootView.setAlpha(0f);
        rootView.animate().alpha(1f)
                .setDuration(200L)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }
}
