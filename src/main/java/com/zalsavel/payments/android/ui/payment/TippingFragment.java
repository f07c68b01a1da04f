/*
 * Shows the tipping screen of a payment, with the card reader image, the formatted amount and a
 * title and description for the gratuity mode, and swaps to an error panel with an overlay when a
 * wrong gratuity value is reported. onCreate postpones the fragment's enter transition and listens
 * for its end. The first state callback releases the postponed transition. Later state callbacks
 * animate the panel change with an inflated transition instead. The progress loop is built by
 * ProgressAnimationStarter, which writes the shared progressAnimation field. It is held back in
 * postponedAnimation until enterTransitionEnded is set. stopAnimations cancels it on detach and
 * view destruction.
 */
package com.zalsavel.payments.android.ui.payment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zalsavel.payments.android.models.payment.PaymentViewModel.State.WaitingForGratuity;
import com.zalsavel.payments.android.models.payment.PaymentViewModel.State.WrongGratuityValue;
import com.zalsavel.payments.android.models.payment.PaymentViewModel.ViewIntent;
import com.zalsavel.payments.android.payment.GratuityRequestType;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.ui.R.drawable;
import com.zalsavel.payments.android.ui.R.id;
import com.zalsavel.payments.android.ui.R.layout;
import com.zalsavel.payments.android.ui.R.string;
import com.zalsavel.payments.android.ui.R.transition;
import com.zalsavel.payments.android.ui.util.FormatterKt;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TippingFragment extends PaymentFragment {
    /**
     * Shared Function0 that creates a new TippingFragment on each invoke.
     */
    public static final Factory Factory = new Factory(null);

    /**
     * Written by ProgressAnimationStarter and null until the loop is first started.
     * onWaitingForGratuity checks it so that a running loop is not rebuilt.
     */
    AnimatedVectorDrawableCompat progressAnimation;
    private ViewGroup rootView;
    private View rootTippingRequest;
    private View rootTippingError;
    private View rootOverlay;
    private ImageView readerImage;
    private ImageView readerPreviousBackground;
    private ImageView readerBackground;
    private TextView viewAmount;
    /**
     * Left package-visible so ProgressAnimationStarter can set the drawable on it and post frames
     * to it.
     */
    ImageView tippingProgress;
    private TextView tippingTitle;
    private TextView tippingDescription;
    private TextView errorTitle;
    private TextView errorMessage;
    /**
     * True from onCreate until the first state callback. It picks between releasing the postponed
     * enter transition and animating a panel change.
     */
    private boolean hasScheduledAnimation;
    /**
     * Set when the enter transition ends, or at once in onCreate when there is none. Until then
     * the progress loop is queued instead of started.
     */
    private boolean enterTransitionEnded;
    /**
     * Holds at most one queued progress starter. It is run and cleared on transition end and
     * dropped by stopAnimations.
     */
    private Function0<Unit> postponedAnimation;

    /**
     * Returns the bound progress view, or throws UninitializedPropertyAccessException if
     * onViewCreated has not yet bound it.
     */
    public static final ImageView access$getTippingProgress$p(TippingFragment fragment) {
        ImageView tippingProgress = fragment.tippingProgress;
        if (tippingProgress == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tippingProgress");
        }
        return tippingProgress;
    }

    public static final void access$setTippingProgress$p(TippingFragment fragment, ImageView tippingProgress) {
        fragment.tippingProgress = tippingProgress;
    }

    @Override
    public int currentReaderBackground() {
        return 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getEnterTransition returns a plain Object, so a cast is needed to attach the listener.
        Transition enterTransition = (Transition) getEnterTransition();
        if (enterTransition != null) {
            // Runs the animation that was deferred until the enter transition has finished
            TransitionListenerAdapter listener = new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    // The flag is set before the queued action runs, so later state callbacks
                    // start the loop directly. Clearing the field afterwards means a repeated end
                    // callback cannot run the same starter twice.
                    TippingFragment.this.enterTransitionEnded = true;
                    Function0<Unit> postponedAnimation = TippingFragment.this.postponedAnimation;
                    if (postponedAnimation != null) {
                        postponedAnimation.invoke();
                    }

                    TippingFragment.this.postponedAnimation = (Function0<Unit>) null;
                }
            };
            enterTransition.addListener((Transition.TransitionListener) listener);
        } else {
            this.enterTransitionEnded = true;
        }

        // The enter transition waits until startPostponedEnterTransition is called, or at most one
        // second, so the first state can fill the views before the screen animates in.
        this.postponeEnterTransition(1L, TimeUnit.SECONDS);
        this.hasScheduledAnimation = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layout.payment_fragment_tipping, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every view must be bound here, because the state callbacks and stopAnimations throw
        // UninitializedPropertyAccessException for any field still null.
        rootView = (ViewGroup) view.findViewById(id.payment_tipping_root_view);
        rootTippingRequest = view.findViewById(id.payment_tipping_request_view);
        rootTippingError = view.findViewById(id.payment_tipping_error_view);
        rootOverlay = view.findViewById(id.payment_tipping_overlay);
        readerImage = (ImageView) view.findViewById(id.payment_tipping_reader_image);
        viewAmount = (TextView) view.findViewById(id.payment_tipping_amount);
        tippingProgress = (ImageView) view.findViewById(id.payment_tipping_progress_animation);
        tippingTitle = (TextView) view.findViewById(id.payment_tipping_title);
        tippingDescription = (TextView) view.findViewById(id.payment_tipping_description);
        errorTitle = (TextView) view.findViewById(id.payment_tipping_error_title);
        errorMessage = (TextView) view.findViewById(id.payment_tipping_error_message);
        readerBackground = (ImageView) view.findViewById(id.payment_tipping_background);
        this.readerPreviousBackground = (ImageView) view.findViewById(id.payment_tipping_previous_reader_background);

        // When previousReaderBackground() returns 1 the reconnecting circle is used. Any other
        // value, such as 2, selects the power-on circle.
        int previousBackgroundId = this.previousReaderBackground() == 1 ? drawable.payment_circle_reconnecting : drawable.payment_circle_power_on;
        ImageView readerPreviousBackground = this.readerPreviousBackground;
        if (readerPreviousBackground == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerPreviousBackground");
        }

        Drawable previousBackgroundDrawable = VectorDrawableCompat.create(this.getResources(), previousBackgroundId, null);
        readerPreviousBackground.setImageDrawable(previousBackgroundDrawable);
        View backButton = view.findViewById(id.back_button);
        backButton.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The back button asks the view model to cancel the payment rather than navigating
                // itself.
                TippingFragment.this.viewIntent((ViewIntent) ViewIntent.Cancel.INSTANCE);
            }
        }));
    }

    @Override
    protected void onWaitingForGratuity(WaitingForGratuity state) {
        ImageView readerImage = this.readerImage;
        if (readerImage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        // The reader image resource is looked up from the model and colour of the connected card
        // reader.
        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(state.getCardReaderInfo().getModel(), state.getCardReaderInfo().getColor()).getImage());
        ImageView readerPreviousBackground = this.readerPreviousBackground;
        if (readerPreviousBackground == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerPreviousBackground");
        }

        readerPreviousBackground.setVisibility(View.VISIBLE);
        TextView viewAmount = this.viewAmount;
        if (viewAmount == null) {
            Intrinsics.throwUninitializedPropertyAccessException("viewAmount");
        }

        viewAmount.setText(FormatterKt.formatCurrency(state.getInfo().getCurrency(), state.getInfo().getAmount()));
        TextView tippingTitle;
        // Only GratuityRequestType.Total uses the total-style texts. Every other mode falls to the
        // extra-style texts.
        if (state.getMode() == GratuityRequestType.Total) {
            tippingTitle = this.tippingTitle;
            if (tippingTitle == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tippingTitle");
            }

            tippingTitle.setText(string.payment_enter_amount_gratuity_style_total);
            TextView tippingDescription = this.tippingDescription;
            if (tippingDescription == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tippingDescription");
            }

            tippingDescription.setText(string.payment_enter_amount_gratuity_description_style_total);
        } else {
            tippingTitle = this.tippingTitle;
            if (tippingTitle == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tippingTitle");
            }

            tippingTitle.setText(string.payment_enter_amount_gratuity_style_extra);
            TextView tippingDescription = this.tippingDescription;
            if (tippingDescription == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tippingDescription");
            }

            tippingDescription.setText(string.payment_enter_amount_gratuity_description_style_extra);
        }

        // Queues the progress loop so it starts when the enter transition ends, not while the
        // screen is still animating in. If that transition has already ended or there is none,
        // the loop starts at once, unless it is running already.
        Function0<Unit> progressStarter = (Function0) (new ProgressAnimationStarter(this));
        if (this.enterTransitionEnded) {
            // The null check stops a repeated WaitingForGratuity state from creating a second
            // drawable and stacking another end callback on a loop that is already running.
            if (this.progressAnimation == null) progressStarter.invoke();
        } else {
            // A later state that arrives before the transition ends overwrites the queued starter,
            // so only one starter runs.
            this.postponedAnimation = progressStarter;
        }
        // The first state releases the postponed enter transition, and the new content appears
        // with it. On later states, beginDelayedTransition records the current layout so that the
        // visibility changes below animate the error panel away.
        if (this.hasScheduledAnimation) {
            this.startPostponedEnterTransition();
            this.hasScheduledAnimation = false;
        } else {
            TransitionInflater inflater = TransitionInflater.from(this.requireContext());
            Transition hideError = inflater.inflateTransition(transition.payment_tipping_hide_error);

            ViewGroup rootView = this.rootView;
            if (rootView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rootView");
            }

            // Must come before the setVisibility calls below, or those changes are not captured by
            // the transition.
            TransitionManager.beginDelayedTransition(rootView, hideError);
        }

        View rootTippingError = this.rootTippingError;
        if (rootTippingError == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootTippingError");
        }

        // INVISIBLE rather than GONE keeps the error panel's layout space, so the screen does not
        // reflow when it is shown again.
        rootTippingError.setVisibility(View.INVISIBLE);
        View rootOverlay = this.rootOverlay;
        if (rootOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootOverlay");
        }

        rootOverlay.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onWrongGratuityValue(WrongGratuityValue state) {
        TextView errorText = this.errorTitle;
        if (errorText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorTitle");
        }

        // Both the title and the description come from the error carried by the state.
        errorText.setText(state.getError().getTitle());
        errorText = this.errorMessage;
        if (errorText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorMessage");
        }

        errorText.setText(state.getError().getDescription());
        // Follows the same first-render rule as onWaitingForGratuity. If the error is the first
        // state, the enter transition is released instead of playing the show-error transition.
        if (this.hasScheduledAnimation) {
            this.startPostponedEnterTransition();
            this.hasScheduledAnimation = false;
        } else {
            TransitionInflater inflater = TransitionInflater.from(this.requireContext());
            Transition showError = inflater.inflateTransition(transition.payment_tipping_show_error);

            ViewGroup rootView = this.rootView;
            if (rootView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rootView");
            }

            TransitionManager.beginDelayedTransition(rootView, showError);
        }

        View target = this.rootTippingError;
        if (target == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootTippingError");
        }

        target.setVisibility(View.VISIBLE);
        target = this.rootOverlay;
        if (target == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootOverlay");
        }

        target.setVisibility(View.VISIBLE);
    }

    /**
     * Drops any queued starter, detaches the loop callback, stops the drawable and removes it from
     * the progress view. The progress view must still be bound, or this throws.
     */
    private final void stopAnimations() {
        this.postponedAnimation = null;
        AnimatedVectorDrawableCompat progressAnimation = this.progressAnimation;
        if (progressAnimation != null) {
            // Callbacks are removed before stop so that ending the animation does not reach the
            // loop callback, which would post another start.
            progressAnimation.clearAnimationCallbacks();
        }

        progressAnimation = this.progressAnimation;
        if (progressAnimation != null) {
            progressAnimation.stop();
        }

        ImageView tippingProgress = this.tippingProgress;
        if (tippingProgress == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tippingProgress");
        }

        tippingProgress.setImageDrawable((Drawable) null);
    }

    @Override
    public void onDetaching() {
        super.onDetaching();
        // Runs after the superclass's detach handling, so the progress loop is halted whenever the
        // fragment detaches.
        this.stopAnimations();
    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView, while the progress view is still bound, so the drawable
        // can be cleared from it.
        this.stopAnimations();
        super.onDestroyView();
    }

    /**
     * Lets callers treat fragment creation as a Function0.
     */
    public static final class Factory implements Function0<TippingFragment> {
        private Factory() {
        }

        /**
         * Used by the static Factory field, which passes null for the marker.
         */
        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public TippingFragment invoke() {
            // Each call returns a separate fragment, with no shared state between instances.
            return new TippingFragment();
        }
    }
}
