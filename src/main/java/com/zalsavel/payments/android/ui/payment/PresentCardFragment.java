/*
 * Drives the card-presentation screen of a payment: it shows the amount, installment text, reader
 * image and a prompt, then runs looping vector animations that ask the customer to tap, insert or
 * swipe, and switches to a progress spinner once a card is read. The overridden state hooks
 * onPresentCard, onCardPresented and onPaymentAppsList each redraw the shared views for one state.
 * onCreate postpones the enter transition. While isAnimationScheduled is true, the hooks store
 * their animation in scheduledCardAnimation and start the transition, and the transition-end
 * listener runs whatever was stored last. stopAnimations detaches callbacks, stops the drawables
 * and drops any stored animation; it runs when the view is destroyed and on detaching. An overlay
 * dialog with a RecyclerView lists payment apps, and tapping a row sends a SelectApp intent with
 * that row's position.
 */
package com.zalsavel.payments.android.ui.payment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.payment.BatteryStatus;
import com.zalsavel.payments.android.payment.CardEntryStatus;
import com.zalsavel.payments.android.payment.SelectedReaderInfo;
import com.zalsavel.payments.android.payment.TransactionInfo;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.util.AnimatableRestarter;
import com.zalsavel.payments.android.ui.util.FormatterKt;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PresentCardFragment extends PaymentFragment {
    /**
     * Single shared factory; each invoke() builds a fresh fragment, so it can be passed wherever a
     * Function0 producing this fragment is expected.
     */
    public static final Factory Factory = new Factory();
    public static final class Factory implements Function0<PresentCardFragment> {
        /**
         * Private so that the static Factory field is the only instance.
         */
        private Factory() {}

        @NonNull
        @Override
        public PresentCardFragment invoke() {
            return new PresentCardFragment();
        }
    }

    private ConstraintLayout paymentRoot;
    private ImageView readerImage;
    private TextView viewAmount;
    /**
     * Holds the foreground animation (the contactless card) and, after a card is read, the
     * circular progress spinner.
     */
    ImageView frontAnimationView;
    /**
     * Holds the looping background animation, either the contactless pulse or the chip-insert
     * animation.
     */
    private ImageView backgroundAnimationView;
    private TextView installmentsOptionView;
    private TextView cardPresentType;
    /**
     * Group of contactless provider logos; it is VISIBLE only when the contactless prompt is in
     * use, and otherwise INVISIBLE so the layout keeps its space.
     */
    private View groupdConaclessProviders;
    /**
     * Circle drawn behind the reader for the current state; it is cleared and replaced as the
     * states change.
     */
    ImageView readerBackground;
    /**
     * Circle from the previous screen, set in onViewCreated and replaced in the direct path of
     * onCardPresented.
     */
    private ImageView readerPreviousBackground;
    private ImageView batteryIcon;

    /**
     * Overlay and dialog for choosing a payment app; every other state hides them, and only
     * onPaymentAppsList shows them.
     */
    private View appListOverlay;
    private View appListDialog;
    private AppListAdapter appListAdapter;

    // It's initialized in AnimatedVectorDrawableCompat.create() in methods
    // correspondingly.
    private AnimatedVectorDrawableCompat frontAnimation;
    private AnimatedVectorDrawableCompat backgroundAnimation;

    /**
     * Spinner created by showCardReadingProgress; it is only started after the front image has
     * faded out, and stopAnimations and the state hooks stop it.
     */
    CircularProgressDrawable progressDrawable;

    /**
     * Animation deferred until the enter transition ends; each state hook that runs while the
     * transition is pending overwrites it, so only the last one runs, and stopAnimations sets it
     * back to null.
     */
    private Function0<Unit> scheduledCardAnimation;
    /**
     * Set true in onCreate and set false only by the enter transition's end listener; it decides
     * whether the hooks defer their animation or run it at once.
     */
    private boolean isAnimationScheduled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener can only be attached when the enter transition is a Transition; for any
        // other object no listener is added.
        Transition transition = (Transition) (getEnterTransition() instanceof Transition ? getEnterTransition() : null);
        if (transition != null) {
            transition.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    // The flag is cleared before the stored animation runs, so any later state
                    // update runs its animation directly instead of storing it.
                    isAnimationScheduled = false;
                    // Runs whatever the last state hook stored; if no hook has run yet, nothing
                    // happens.
                    Function0<Unit> animation = scheduledCardAnimation;
                    if (animation != null) {
                        animation.invoke();
                    }
                }
            });
        }

        isAnimationScheduled = true;
        // Delays the enter transition by up to one second so the first state hook can fill the
        // views first; the hooks end the wait early by calling startPostponedEnterTransition.
        postponeEnterTransition(1, TimeUnit.SECONDS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater
                .inflate(R.layout.payment_fragment_present_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        paymentRoot = view.findViewById(R.id.payment_present_card_root_view);
        readerImage = view.findViewById(R.id.payment_present_card_reader_image);
        viewAmount = view.findViewById(R.id.payment_amount);
        frontAnimationView = view.findViewById(R.id.payment_front_animation);
        backgroundAnimationView = view.findViewById(R.id.payment_background_animation);
        installmentsOptionView = view.findViewById(R.id.payment_installment_option);
        cardPresentType = view.findViewById(R.id.payment_card_present_type_status);
        groupdConaclessProviders = view.findViewById(R.id.payment_group_contacless_payment_providers);
        batteryIcon = view.findViewById(R.id.payment_reader_battery_status);
        readerBackground = view.findViewById(R.id.payment_present_card_background);
        readerPreviousBackground = view.findViewById(R.id.payment_reader_previous_background);

        int circleRes;
        // Picks the starting circle from the previous screen's background value; 4 and any
        // unlisted value fall to the reconnecting circle, the same as 1. For example, 5 yields the
        // processing circle.
        switch (previousReaderBackground()) {
            case 2:
                circleRes = R.drawable.payment_circle_power_on;
                break;
            case 1:
                circleRes = R.drawable.payment_circle_reconnecting;
                break;
            case 3:
                circleRes = R.drawable.payment_circle_tipping;
                break;
            case 5:
                circleRes = R.drawable.payment_circle_processing;
                break;
            case 4:
            default:
                circleRes = R.drawable.payment_circle_reconnecting;
        }
        // Shows the previous screen's circle first, so the screen opens looking the way the last
        // one ended before a state draws its own circle.
        readerPreviousBackground.setImageDrawable(VectorDrawableCompat.create(getResources(), circleRes, null));
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The back button only sends a Cancel intent; what follows is up to the view
                // model.
                viewIntent((PaymentViewModel.ViewIntent) PaymentViewModel.ViewIntent.Cancel.INSTANCE);
            }
        });

        appListDialog = view.findViewById(R.id.apps_list_dialog);
        appListOverlay = view.findViewById(R.id.apps_list_dialog_overlay);
        // The adapter starts with an empty list and is filled only by onPaymentAppsList.
        appListAdapter = new AppListAdapter(getLayoutInflater());
        RecyclerView appList = view.findViewById(R.id.card_types_list);
        // Vertical, not reversed, so apps appear top to bottom in list order.
        appList.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        appList.setAdapter(appListAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops animations and removes their callbacks before the views go away, so no callback
        // keeps animating a view that is being destroyed.
        stopAnimations();
    }

    @Override
    public void onDetaching() {
        super.onDetaching();
        // Detaching also stops every animation, which covers the case where the fragment leaves
        // before its view is destroyed.
        stopAnimations();
    }

    @Override
    protected void onPresentCard(@NonNull PaymentViewModel.State.PresentCard state) {
        // Each state starts by hiding the app-list dialog; the Kotlin check throws
        // UninitializedPropertyAccessException if the field is still null.
        View appListOverlay = this.appListOverlay;
        if (appListOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appListOverlay");
        }
        appListOverlay.setVisibility(View.GONE);
        View appListDialog = this.appListDialog;
        if (appListDialog == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appListDialog");
        }
        appListDialog.setVisibility(View.GONE);

        // The reader picture is resolved from the reader's model and color.
        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(state.getCardReaderInfo().getModel(), state.getCardReaderInfo().getColor()).getImage());
        readerPreviousBackground.setVisibility(View.VISIBLE);

        viewAmount.setText(FormatterKt.formatCurrency(state.getInfo().getCurrency(), state.getInfo().getAmount()));

        setInstallments(state.getInfo());
        setCardRequestMessage(state.getCardReaderInfo(), state.getInfo());

        View groupdConaclessProviders = this.groupdConaclessProviders;
        if (groupdConaclessProviders == null) {
            Intrinsics.throwUninitializedPropertyAccessException("groupdConaclessProviders");
        }
        // Contactless is offered only when the reader supports it and the status is neither
        // ScaChallenge nor PresentChip. For example, a contactless reader with status PresentChip
        // gives false, so the logos are hidden and the insert animation plays.
        boolean useContactless = (state.getCardReaderInfo().getCapabilities().getHasContactless() &&
                state.getInfo().getCardEntryStatus() != CardEntryStatus.ScaChallenge) &&
                state.getInfo().getCardEntryStatus() != CardEntryStatus.PresentChip;
        groupdConaclessProviders.setVisibility(useContactless ? View.VISIBLE : View.INVISIBLE);

        // An SCA challenge gets the additional-check circle; every other status gets the plain
        // present-card circle.
        int circleRes = state.getInfo().getCardEntryStatus() == CardEntryStatus.ScaChallenge ?
                R.drawable.payment_circle_additional_check_card : R.drawable.payment_circle_present_card;

        readerBackground.setImageDrawable(VectorDrawableCompat.create(getResources(), circleRes, null));
        // Stops any spinner left from an earlier card-read state before the prompt animations
        // start again.
        if (progressDrawable != null) {
            CircularProgressDrawable drawable = progressDrawable;
            if (drawable != null) {
                drawable.stop();
            }
        }
        // While the enter transition is pending, the animation is stored and the transition is
        // released; the listener from onCreate then runs it.
        if (isAnimationScheduled) {
            // Captures state and useContactless so that the deferred run uses the values from the
            // call that stored it.
            final class ShowContactlessAnimation extends Lambda<Unit> implements Function0<Unit> {
                public final void runAnimation() {
                    showBatteryIconIfNeeded(state.getCardReaderInfo());
                    if (useContactless) {
                        showContactlessAimation(state.getCardReaderInfo());
                    } else {
                        showInsertCardAnimation(state.getCardReaderInfo());
                    }
                }

                public Unit invoke() {
                    this.runAnimation();
                    return Unit.INSTANCE;
                }

                ShowContactlessAnimation() {
                    super(0);
                }
            }

            scheduledCardAnimation = new ShowContactlessAnimation();
            startPostponedEnterTransition();
        } else if (!useContactless) {
            showBatteryIconIfNeeded(state.getCardReaderInfo());
            showInsertCardAnimation(state.getCardReaderInfo());
        }
    }

    @Override
    protected void onCardPresented(@NonNull PaymentViewModel.State.CardPresented state) {
        // Unlike onPresentCard, these fields are used without Kotlin checks, so they must already
        // be set by onViewCreated.
        appListOverlay.setVisibility(View.GONE);
        appListDialog.setVisibility(View.GONE);

        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(state.getCardReaderInfo().getModel(), state.getCardReaderInfo().getColor()).getImage());
        readerPreviousBackground.setVisibility(View.VISIBLE);

        viewAmount.setText(FormatterKt.formatCurrency(state.getInfo().getCurrency(), state.getInfo().getAmount()));

        setInstallments(state.getInfo());
        setCardRequestMessage(state.getCardReaderInfo(), state.getInfo());

        // Once a card is detected, the provider logos are hidden but keep their layout space.
        groupdConaclessProviders.setVisibility(View.INVISIBLE);

        if (isAnimationScheduled) {
            // The current circle is cleared here; the card-presented animation fills
            // readerBackground again when showCardReadingProgress's fade ends.
            readerBackground.setImageDrawable(null);

            final class ShowCardReadingAnimation extends Lambda<Unit> implements Function0<Unit> {

                public final void runAnimation() {
                    showBatteryIconIfNeeded(state.getCardReaderInfo());

                    showCardReadingProgress();
                }

                public Unit invoke() {
                    this.runAnimation();
                    return Unit.INSTANCE;
                }

                ShowCardReadingAnimation() {
                    super(0);
                }
            }

            scheduledCardAnimation = new ShowCardReadingAnimation();
            startPostponedEnterTransition();
        } else {
            // The direct path has nothing to defer, so any animation still stored is dropped.
            scheduledCardAnimation = (Function0<Unit>) null;
            // The lower circle layer is set to match the state the card was presented in (SCA
            // check or plain present card), so it stays under the card-presented animation drawn
            // later.
            int circleRes = state.getInfo().getCardEntryStatus() == CardEntryStatus.ScaChallenge ?
                    R.drawable.payment_circle_additional_check_card : R.drawable.payment_circle_present_card;
            readerPreviousBackground.setImageDrawable(VectorDrawableCompat.create(getResources(), circleRes, null));
            showCardReadingProgress();
            showBatteryIconIfNeeded(state.getCardReaderInfo());
        }
    }

    @Override
    protected void onPaymentAppsList(@NonNull PaymentViewModel.State.PaymentAppsList state) {
        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(state.getCardReaderInfo().getModel(), state.getCardReaderInfo().getColor()).getImage());
        readerPreviousBackground.setVisibility(View.VISIBLE);
        // Clears the front animation or spinner so nothing keeps moving under the app dialog; the
        // background animation is left untouched.
        frontAnimationView.setImageDrawable(null);
        if (progressDrawable != null) {
            CircularProgressDrawable drawable = progressDrawable;
            if (drawable != null) {
                drawable.stop();
            }
        }
        viewAmount.setText(FormatterKt.formatCurrency(state.getInfo().getCurrency(), state.getInfo().getAmount()));

        setInstallments(state.getInfo());
        setCardRequestMessage(state.getCardReaderInfo(), state.getInfo());

        appListOverlay.setVisibility(View.VISIBLE);
        appListDialog.setVisibility(View.VISIBLE);
        // Replaces the dialog rows with the offered apps; a row's index is the index sent back on
        // selection.
        appListAdapter.setApps(state.getApps());
    }

    /**
     * Removes callbacks from both drawables before stopping them, so no registered callback, such
     * as an AnimatableRestarter, is still attached when stop() runs. It keeps the drawable
     * references but clears both views and any stored animation, so a later transition end runs
     * nothing.
     */
    final void stopAnimations() {
        AnimatedVectorDrawableCompat animation = frontAnimation;
        if (animation != null) {
            animation.clearAnimationCallbacks();
        }
        animation = backgroundAnimation;

        if (animation != null) {
            animation.clearAnimationCallbacks();
        }
        animation = frontAnimation;

        if (animation != null) {
            animation.stop();
        }

        animation = backgroundAnimation;

        if (animation != null) {
            animation.stop();
        }

        if (progressDrawable != null) {
            CircularProgressDrawable drawable = progressDrawable;
            if (drawable != null) {
                drawable.stop();
            }
        }

        // These views are used without null checks, so stopAnimations must only run after
        // onViewCreated has set them.
        backgroundAnimationView.setImageDrawable(null);
        frontAnimationView.setImageDrawable(null);
        scheduledCardAnimation = (Function0<Unit>) null;
    }

    private void setInstallments(TransactionInfo state) {

        // A null result means there are no installments to show; the view is then GONE, which also
        // removes its space.
        String formatInstallments = this.formatInstallments(state);

        if(formatInstallments != null) {
            installmentsOptionView.setText(formatInstallments);
            installmentsOptionView.setVisibility(View.VISIBLE);
        }else {
            installmentsOptionView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a card animation colored to match the reader, with Unknown treated as White; any
     * other color value throws NoWhenBranchMatchedException. The front animation is started before
     * its restarter is registered, while the pulse registers its restarter first and then starts.
     * If create() returns null, the view is left empty and that animation does not start.
     */
    private void showContactlessAimation(SelectedReaderInfo readerInfo) {
        int animationRes;
        switch (readerInfo.getColor()) {
            case White:
            case Unknown:
                animationRes = R.drawable.payment_contactless_card_white_animation; break;
            case Black:
                animationRes = R.drawable.payment_contactless_card_black_animation; break;
            case Ocean:
                animationRes = R.drawable.payment_contactless_card_ocean_animation; break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        frontAnimation = AnimatedVectorDrawableCompat.create(requireContext(), animationRes);
        frontAnimationView.setImageDrawable(frontAnimation);
        if (frontAnimation != null) {
            frontAnimation.start();
            ImageView frontAnimationView = this.frontAnimationView;
            if (frontAnimationView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("frontAnimationView");
            }
            frontAnimation.registerAnimationCallback(new AnimatableRestarter(frontAnimationView, frontAnimation));
        }
        backgroundAnimation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_contactless_pulse_animation);
        backgroundAnimationView.setImageDrawable(backgroundAnimation);
        if (backgroundAnimation != null) {
            backgroundAnimation.registerAnimationCallback(new AnimatableRestarter(backgroundAnimationView, backgroundAnimation));
            backgroundAnimation.start();
        }
    }

    private void setCardRequestMessage(SelectedReaderInfo readerInfo, TransactionInfo state) {
        // Capability flags of the selected reader, used below when the status asks for neither an
        // SCA check nor the chip.
        boolean isContactless = readerInfo.getCapabilities().getHasContactless();
        boolean hasMagstripe = readerInfo.getCapabilities().getHasMagstripe();

        // Checks run in this order: SCA challenge first, then an explicit chip request, then
        // reader capabilities. A reader with a magstripe but no contactless gets the
        // swipe-or-insert text; any other reader gets the insert-card text.
        int message =  (state.getCardEntryStatus() == CardEntryStatus.ScaChallenge) ? R.string.payment_declined_sca_subtitle :
                (state.getCardEntryStatus() == CardEntryStatus.PresentChip) ? R.string.payment_reader_display_insert_card:
                        (isContactless && hasMagstripe) ? R.string.payment_tap_or_insert_or_swipe_card :
                        (!isContactless && hasMagstripe) ? R.string.payment_swipe_or_insert_card_text :
                        R.string.payment_reader_display_insert_card;

               // Example: a reader with both contactless and magstripe and a normal status gets
               // the tap-or-insert-or-swipe text, while a reader with contactless but no magstripe
               // gets the insert text.
               cardPresentType.setText(message);

                // Only an SCA challenge uses the error text appearance, so the prompt's style
                // follows the same status check as its text.
                TextViewCompat.setTextAppearance(cardPresentType, (state.getCardEntryStatus() == CardEntryStatus.ScaChallenge) ?
                        R.style.TextAppearance_Otto_LargeBoldError: R.style.TextAppearance_Otto_LargeBold);

    }

    /**
     * Miura and MiuraContactless readers share one chip animation whatever their color; other
     * models pick one by color, and an unlisted color throws. The method moves the reader image
     * into the outer area, stops both running animations, fades the reader image, and starts the
     * chip animation only when that fade ends.
     */
    private void showInsertCardAnimation(SelectedReaderInfo readerInfo) {
        // Declared final so the transition listener below can capture it.
        final int animationResFinal;
        switch (readerInfo.getModel()) {
            case Miura:
            case MiuraContactless:
                animationResFinal = R.drawable.payment_chip_card_miura_animation;
                break;
            default:
                switch (readerInfo.getColor()) {
                    case White:
                    case Unknown:
                        animationResFinal = R.drawable.payment_chip_card_white_animation;
                        break;
                    case Black:
                        animationResFinal = R.drawable.payment_chip_card_black_animation;
                        break;
                    case Ocean:
                        animationResFinal = R.drawable.payment_chip_card_ocean_animation;
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
        }
        // The set is cloned from the live layout, so only the reader image's top and bottom
        // constraints change.
        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout paymentRoot = this.paymentRoot;
        if (paymentRoot == null) {
            Intrinsics.throwUninitializedPropertyAccessException("paymentRoot");
        }

        constraintSet.clone(paymentRoot);
        // Pins the reader image between the bottom of the above-top guide and the top of the
        // outer-area center, with zero margins.
        constraintSet.connect(R.id.payment_present_card_reader_image, ConstraintSet.BOTTOM,
                R.id.payment_image_outer_area_center, ConstraintSet.TOP, 0);
        constraintSet.connect(R.id.payment_present_card_reader_image, ConstraintSet.TOP,
                R.id.payment_image_outer_area_above_top, ConstraintSet.BOTTOM, 0);

        ConstraintLayout paymentRoot1 = this.paymentRoot;
        if (paymentRoot1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("paymentRoot");
        }
        constraintSet.applyTo(paymentRoot1);

        // Both current animations are detached and stopped before the chip animation replaces the
        // background one.
        AnimatedVectorDrawableCompat animation = backgroundAnimation;
        if (animation != null) {
            animation.clearAnimationCallbacks();
        }
        animation = backgroundAnimation;

        if (animation != null) {
            animation.stop();
        }
        animation = frontAnimation;

        if (animation != null) {
            animation.clearAnimationCallbacks();
        }
        animation = frontAnimation;

        if (animation != null) {
            animation.stop();
        }

        // The fade targets only the reader image and uses the shared enter-animation duration
        // resource.
        TransitionSet fadeOutTransition = new TransitionSet();
        fadeOutTransition.addTransition(new Fade());
        fadeOutTransition.setDuration((long) (getResources().getInteger(
                R.integer.payment_enter_animation_duration)));
        ImageView readerImage = this.readerImage;
        if (readerImage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }
        fadeOutTransition.addTarget(readerImage);
        fadeOutTransition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                // If the fragment is no longer RESUMED when the fade ends, nothing new is created,
                // so no animation starts on a paused or leaving screen.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    return;
                }

                // The chip animation is stored in backgroundAnimation so that stopAnimations and
                // later states can stop it.
                backgroundAnimation = AnimatedVectorDrawableCompat.create(requireContext(), animationResFinal);
                backgroundAnimationView.setImageDrawable(backgroundAnimation);
                if (backgroundAnimation != null) {
                    AnimatedVectorDrawableCompat chipAnimation = backgroundAnimation;
                    if (chipAnimation != null) {
                        ImageView animationView = backgroundAnimationView;
                        if (animationView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("backgroundAnimationView");
                        }
                        chipAnimation.registerAnimationCallback(new AnimatableRestarter(animationView, chipAnimation));
                        chipAnimation.start();
                    }
                }
            }
        });

        ConstraintLayout paymentRoot2 = this.paymentRoot;
        if (paymentRoot2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("paymentRoot");
        }
        TransitionManager.beginDelayedTransition((ViewGroup) paymentRoot2, (Transition) fadeOutTransition);
    }

    /**
     * Creates a spinner, stops only the background animation, moves the reader image into the
     * inner area and fades it. When that fade ends, the card-presented circle plays while the
     * front view fades to transparent. When the front fade ends, everything is stopped and the
     * spinner is started in the front view.
     */
    private void showCardReadingProgress() {
        final CircularProgressDrawable circularProgress = new CircularProgressDrawable(requireContext());
        circularProgress.setStrokeWidth(getResources().getDimension(R.dimen.card_reading_progress_stroke));
        circularProgress.setColorSchemeColors(ResourcesCompat.getColor(getResources(), R.color.actionPrimaryBackgroundDefault, (Resources.Theme) null));
        CircularProgressDrawable progressCircleDrawable = circularProgress;
        // Stored at once so that the state hooks and stopAnimations can reach and stop the
        // spinner.
        progressDrawable = progressCircleDrawable;
        AnimatedVectorDrawableCompat animation = backgroundAnimation;
        if (animation != null) {
            animation.clearAnimationCallbacks();
        }
        animation = backgroundAnimation;

        if (animation != null) {
            animation.stop();
        }
        // The front view is not cleared here; it keeps its animation until the alpha fade below
        // has run.
        backgroundAnimationView.setImageDrawable(null);
        ConstraintSet constraintSet = new ConstraintSet();
        ConstraintLayout paymentRoot = this.paymentRoot;
        if (paymentRoot == null) {
            Intrinsics.throwUninitializedPropertyAccessException("paymentRoot");
        }
        constraintSet.clone(paymentRoot);
        // Pins the reader image between the inner-area top and bottom guides, with zero margins.
        constraintSet.connect(R.id.payment_present_card_reader_image, ConstraintSet.BOTTOM,
                R.id.payment_image_inner_area_bottom, ConstraintSet.TOP, 0);
        constraintSet.connect(R.id.payment_present_card_reader_image, ConstraintSet.TOP,
                R.id.payment_image_inner_area_top, ConstraintSet.BOTTOM, 0);

        ConstraintLayout paymentRoot1 = this.paymentRoot;
        if (paymentRoot1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("paymentRoot");
        }
        constraintSet.applyTo(paymentRoot1);
        TransitionSet fadeOutTransition = new TransitionSet();
        // The fade is attached to the reader image alone, so other views change without a
        // transition.
        Fade readerImageFade = new Fade();
        ImageView readerImage = this.readerImage;
        if (readerImage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }
        readerImageFade.addTarget(readerImage);
        fadeOutTransition.addTransition(readerImageFade);
        fadeOutTransition.setDuration((long) getResources().getInteger(
                R.integer.payment_enter_animation_duration));
        fadeOutTransition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionEnd(@NonNull Transition transition) {
                // Same RESUMED check as the chip path: nothing is created after the screen has
                // left the resumed state.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    return;

                AnimatedVectorDrawableCompat presentedAnimation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_circle_card_presented_animation);
                readerBackground.setImageDrawable(presentedAnimation);
                // Fades the front view from full opacity to transparent over the enter-animation
                // duration before the spinner replaces its content.
                ObjectAnimator removeImageFade = ObjectAnimator.ofFloat(frontAnimationView, "alpha", 1, 0);
                removeImageFade.setDuration((getResources().getInteger(R.integer.payment_enter_animation_duration)));
                removeImageFade.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(@NonNull Animator animation) {
                        // stopAnimations must run before the spinner is set, because it clears
                        // frontAnimationView's image and would otherwise remove the spinner. Its
                        // stop() call on progressDrawable is undone by the start() below.
                        stopAnimations();
                        // Restores full opacity, because the alpha animator left the view at 0.
                        frontAnimationView.setAlpha(1);
                        frontAnimationView.setImageDrawable(progressDrawable);
                        CircularProgressDrawable drawable = progressDrawable;
                        if (drawable != null) {
                            drawable.start();
                        }
                    }
                });
                removeImageFade.start();
                // create() can return null; in that case the circle stays empty and nothing
                // starts.
                if (presentedAnimation != null) {
                    presentedAnimation.start();
                }
            }
        });
        ConstraintLayout paymentRoot2 = this.paymentRoot;
        if (paymentRoot2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("paymentRoot");
        }
        TransitionManager.beginDelayedTransition((ViewGroup) paymentRoot2, (Transition) fadeOutTransition);
    }

    private void showBatteryIconIfNeeded(SelectedReaderInfo state) {

        // Only LowLevel shows the icon; for any other status it is GONE and takes no space.
        if (state.getBatteryStatus() == BatteryStatus.LowLevel) {
            // Alpha is set to 0 before the view becomes visible, so the icon fades in and does not
            // flash at full opacity.
            batteryIcon.setAlpha(0);
            batteryIcon.setVisibility(View.VISIBLE);
            ImageView batteryIcon = this.batteryIcon;
            if (batteryIcon == null) {
                Intrinsics.throwUninitializedPropertyAccessException("batteryIcon");
            }

            ObjectAnimator installmentsFade = ObjectAnimator.ofFloat(batteryIcon, "alpha", 0, 1);
            installmentsFade.setDuration((getResources().getInteger(R.integer.payment_enter_animation_duration)));
            installmentsFade.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    // Forces full opacity when the animator ends, which includes a cancelled run
                    // because ObjectAnimator also calls onAnimationEnd on cancel.
                    PresentCardFragment.this.batteryIcon.setAlpha(1);
                }
            });
            installmentsFade.start();
        } else {
            batteryIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int currentReaderBackground() {
        // A fixed value reported for this screen; in onViewCreated's switch, 4 falls to the
        // reconnecting circle.
        return 4;
    }

    /**
     * One row in the app-list dialog; each row holds only the app name.
     */
    private final class AppViewHolder extends RecyclerView.ViewHolder {
        private final TextView appNameView;

        public final void setAppName(@NonNull String name) {
            appNameView.setText(name);
        }

        public AppViewHolder(@NonNull View itemView) {
            super(itemView);
            appNameView = (TextView) itemView.findViewById(R.id.app_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Sends the row's adapter position at click time, so the index matches the
                    // current list; during a pending update it can be RecyclerView.NO_POSITION.
                    viewIntent((PaymentViewModel.ViewIntent) (new PaymentViewModel.ViewIntent.SelectApp(getAdapterPosition())));
                }
            });
        }
    }

    /**
     * Backs the app-list RecyclerView with one row type. Because it extends the raw Adapter, the
     * holders are cast to AppViewHolder.
     */
    private final class AppListAdapter extends RecyclerView.Adapter {
        final private LayoutInflater inflater;
        private List<String> apps;

        public final void setApps(List<String> apps) {
            // The given list reference is kept as it is; a null list would make getItemCount
            // throw.
            this.apps = apps;
            // Every row is rebound, since the new list is not compared with the old one.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindAppViewHolder((AppViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return (RecyclerView.ViewHolder) createAppViewHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            // The list starts empty, so the count is 0 until setApps is called.
            return apps.size();
        }

        @NonNull
        public AppViewHolder createAppViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.payment_item_app, parent, false);
            return new AppViewHolder(itemView);
        }

        public void bindAppViewHolder(@NonNull AppViewHolder holder, int position) {
            // The position indexes apps directly, and the same index comes back in SelectApp.
            holder.setAppName(apps.get(position));
        }

        public AppListAdapter(@NonNull LayoutInflater inflater) {
            this.inflater = inflater;
            // A non-null empty list, so the RecyclerView can query the count before any apps
            // arrive.
            this.apps = CollectionsKt.emptyList();
        }
    }
}
