/*
 * Shows the reader screen while a card reader is being connected to, woken up or waited for, and
 * drives its views from the payment view model's transaction state. Once the view exists, one
 * observer receives each state. It sends the three reader states to handlers that set the reader
 * image, name and description, and any other state stops the pulse. onCreate postpones the enter
 * transition and marks the first reader state as special: that state configures and starts the
 * enter transition, while later states animate the description change in place. The looping pulse
 * is stored in postponedAnimation and only starts when the enter transition ends.
 */
package com.zalsavel.payments.android.ui.payment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.payment.CardEntryStatus;
import com.zalsavel.payments.android.payment.TransactionInfo;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.ui.R;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ConnectingToReaderFragment extends PaymentFragment {

    /**
     * Set by startPulseAnimation and cleared by stopAnimationsAndCleanUp; a posted restart reads
     * this field when it runs, so clearing it ends the loop.
     */
    private AnimatedVectorDrawableCompat animation;

    private ViewGroup paymentRootView;
    private ImageView readerImage;
    private ImageView pulseAnimationImage;
    private ImageView readerPreviousBackground;
    private View presentCardAnimationHelper;

    private TextView title;
    private TextView subtitle;
    private TextView connectingDescription;
    private TextView wakingUpDescription;

    /**
     * Work to run when the enter transition ends. Each reader state replaces it with a pulse start
     * and cleanup clears it, so the last state seen before the transition finishes decides whether
     * the pulse starts.
     */
    private Function0<Unit> postponedAnimation;
    /**
     * True from onCreate until the first reader state arrives; only that state configures and
     * starts the postponed enter transition, and later states animate in place.
     */
    private boolean isAnimationPostponed;

    /**
     * This screen reports 1; configureEnterTransition reads the previous screen's value through
     * previousReaderBackground.
     */
    @Override
    public int currentReaderBackground() {
        return 1;
    }

    /**
     * Any state other than the three reader states stops the pulse and drops the pending pulse
     * start, so an enter transition that ends later starts nothing.
     */
    private final Observer<PaymentViewModel.State> stateObserver = new Observer<PaymentViewModel.State>() {
        public void onChanged(PaymentViewModel.State state) {
            dispatchState(state);
        }

        public final void dispatchState(PaymentViewModel.State state) {
            if (state instanceof PaymentViewModel.State.ConnectingToReader) {
                onConnectingToReader((PaymentViewModel.State.ConnectingToReader) state);
            } else if (state instanceof PaymentViewModel.State.WaitingForReader) {
                onWaitingForReader((PaymentViewModel.State.WaitingForReader) state);
            } else if (state instanceof PaymentViewModel.State.WakingUpReader) {
                onWakingUpReader((PaymentViewModel.State.WakingUpReader) state);
            } else {
                stopAnimationsAndCleanUp();
            }
        }
    };

    public static final Factory Factory = new Factory(null);

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the enter transition for at most one second so the first reader state can set up
        // the previous background first; the handlers' startPostponedEnterTransition calls release
        // it sooner.
        postponeEnterTransition(1, TimeUnit.SECONDS);
        Transition enterTransition = (Transition) getEnterTransition();
        if (enterTransition != null) {
            // The pulse starts only from this listener, using whatever postponedAnimation holds
            // when the transition ends; with no enter transition, no listener is added and the
            // pulse never starts.
            enterTransition.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    Function0<Unit> action = postponedAnimation;
                    if (action != null) {
                        action.invoke();
                    }
                }
            });
        }
        isAnimationPostponed = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_fragment_restoring_connection, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        paymentRootView = view.findViewById(R.id.payment_reconnect_root_view);
        readerImage = view.findViewById(R.id.payment_connecting_reader_image);
        pulseAnimationImage = view.findViewById(R.id.payment_pulse_animation);

        title = view.findViewById(R.id.payment_connecting_title);
        subtitle = view.findViewById(R.id.payment_connecting_sub_title);
        connectingDescription = view.findViewById(R.id.payment_connecting_description);
        wakingUpDescription = view.findViewById(R.id.payment_wake_up_description);

        readerPreviousBackground = view.findViewById(R.id.payment_connecting_previous_reader_background);
        presentCardAnimationHelper = view.findViewById(R.id.payment_connecting_enter_from_present_card_animation_helper);

        View backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Back only sends a Cancel intent to the view model; what happens next is decided
                // there.
                ConnectingToReaderFragment.this.viewIntent((PaymentViewModel.ViewIntent) PaymentViewModel.ViewIntent.Cancel.INSTANCE);
            }
        });
        // This screen's own observer takes the states in place of the base's, which has no hook
        // for WaitingForReader nor for leaving the reader states; so each state comes here once.
        getViewModel().getTransactionState().removeObservers(this);
        getViewModel().getTransactionState().observe(this, stateObserver);
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Ends the pulse loop together with the view so that no restart keeps running.
        stopAnimationsAndCleanUp();
    }

    protected void onConnectingToReader(PaymentViewModel.State.ConnectingToReader reader) {
        // The image resource is chosen from the reader's model and color.
        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(reader.getCardReaderInfo().getModel(), reader.getCardReaderInfo().getColor()).getImage());
        title.setVisibility(View.VISIBLE);
        subtitle.setText(reader.getCardReaderInfo().getName());
        postponedAnimation = () -> {
            startPulseAnimation();
            return Unit.INSTANCE;
        };

        // The first state configures the previous-screen background and releases the postponed
        // enter transition. Later states end any transition still running on the root and start
        // the description transition.
        if (isAnimationPostponed) {
            configureEnterTransition(reader.getInfo());
            startPostponedEnterTransition();
            isAnimationPostponed = false;
        } else {
            Transition transition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.payment_reconnect_description_animation);
            TransitionManager.endTransitions(paymentRootView);
            TransitionManager.beginDelayedTransition(paymentRootView, transition);
        }

        // These visibility changes come after beginDelayedTransition, so the delayed transition
        // captures and animates them.
        connectingDescription.setVisibility(View.VISIBLE);
        wakingUpDescription.setVisibility(View.INVISIBLE);
    }

    protected void onWakingUpReader(PaymentViewModel.State.WakingUpReader reader) {
        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(reader.getCardReaderInfo().getModel(), reader.getCardReaderInfo().getColor()).getImage());
        title.setVisibility(View.VISIBLE);
        subtitle.setText(reader.getCardReaderInfo().getName());

        if (isAnimationPostponed) {
            configureEnterTransition(reader.getInfo());
            startPostponedEnterTransition();
            isAnimationPostponed = false;
        } else {
            Transition transition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.payment_reconnect_description_animation);
            TransitionManager.endTransitions(paymentRootView);
            TransitionManager.beginDelayedTransition(paymentRootView, transition);
        }

        connectingDescription.setVisibility(View.INVISIBLE);
        wakingUpDescription.setVisibility(View.VISIBLE);
        postponedAnimation = () -> {
            startPulseAnimation();
            return Unit.INSTANCE;
        };
        startPostponedEnterTransition();
    }


    private void configureEnterTransition(TransactionInfo transactionInfo) {
        VectorDrawableCompat drawable = null;
        // Only previous background values 3 and 4 pick a drawable, and with 4 the card entry
        // status chooses between the additional-check and present-card circles. Any other value
        // leaves it null, which hides the view below.
        switch (previousReaderBackground()) {
            case 3:
                drawable = VectorDrawableCompat.create(getResources(), R.drawable.payment_circle_tipping, null);
                break;
            case 4:
                drawable = transactionInfo.getCardEntryStatus() == CardEntryStatus.ScaChallenge
                        ? VectorDrawableCompat.create(getResources(), R.drawable.payment_circle_additional_check_card, null)
                        : VectorDrawableCompat.create(getResources(), R.drawable.payment_circle_present_card, null);
        }
        readerPreviousBackground.setImageDrawable(drawable);
        readerPreviousBackground.setVisibility(drawable == null ? View.INVISIBLE : View.VISIBLE);
        // Outside an ScaChallenge the helper loses its id, so a lookup or transition target that
        // uses that id no longer finds it; nothing here restores the id.
        if (transactionInfo.getCardEntryStatus() != CardEntryStatus.ScaChallenge) {
            presentCardAnimationHelper.setId(View.NO_ID);
        }
    }

    /**
     * Shows the same connecting description as onConnectingToReader; only the state type differs.
     */
    private void onWaitingForReader(PaymentViewModel.State.WaitingForReader reader) {
        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(reader.getCardReaderInfo().getModel(), reader.getCardReaderInfo().getColor()).getImage());
        title.setVisibility(View.VISIBLE);
        subtitle.setText(reader.getCardReaderInfo().getName());

        if (isAnimationPostponed) {
            configureEnterTransition(reader.getInfo());
            startPostponedEnterTransition();
            isAnimationPostponed = false;
        } else {
            Transition transition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.payment_reconnect_description_animation);
            TransitionManager.endTransitions(paymentRootView);
            TransitionManager.beginDelayedTransition(paymentRootView, transition);
        }

        connectingDescription.setVisibility(View.VISIBLE);
        wakingUpDescription.setVisibility(View.INVISIBLE);
        postponedAnimation = () -> {
            startPulseAnimation();
            return Unit.INSTANCE;
        };
        startPostponedEnterTransition();
    }

    private void stopAnimationsAndCleanUp() {
        // Callbacks are removed before stop() so that no end event, including one caused by
        // stopping, can post another start.
        AnimatedVectorDrawableCompat animation = this.animation;
        if (animation != null) {
            animation.clearAnimationCallbacks();
        }
        AnimatedVectorDrawableCompat animation2 = this.animation;
        if (animation2 != null) {
            animation2.stop();
        }

        // With the field cleared, a restart that was already posted finds null and does nothing.
        this.animation = null;
        pulseAnimationImage.setImageDrawable(null);
        postponedAnimation = null;
    }

    private void startPulseAnimation() {
        AnimatedVectorDrawableCompat animation = this.animation;
        // A pulse is only created and started when none exists, so calls made while it loops have
        // no effect.
        if (animation == null) {
            animation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_reconnect_pulse_animation);
            this.animation = animation;
            this.pulseAnimationImage.setImageDrawable(this.animation);
            AnimatedVectorDrawableCompat animation2 = this.animation;
            if (animation2 != null) {
                // Restart the pulse each time it ends so that it keeps looping
                animation2.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    public void onAnimationEnd(Drawable drawable) {
                        // The restart waits for the next animation frame and reads the field only
                        // then, so a cleanup that happens in between stops the loop.
                        pulseAnimationImage.postOnAnimation((Runnable) new Runnable() {
                            public final void run() {
                                AnimatedVectorDrawableCompat currentAnimation = ConnectingToReaderFragment.this.animation;
                                if (currentAnimation != null) {
                                    currentAnimation.start();
                                }
                            }
                        });
                    }
                });
            }

            AnimatedVectorDrawableCompat animation3 = this.animation;
            if (animation3 != null) {
                animation3.start();
            }

        }
    }
    /**
     * Backs the static Factory field, and each invoke returns a new fragment; the marker
     * constructor only forwards to the private one.
     */
    public static final class Factory implements Function0<ConnectingToReaderFragment> {
        private Factory() {
        }

        public ConnectingToReaderFragment invoke() {
            return new ConnectingToReaderFragment();
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
