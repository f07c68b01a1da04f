/*
 * Drives the card reader bonding screen by showing one of three view groups (connecting,
 * finalizing, stop-advertising) to match the view model's state. The observer sends each state to
 * a handler. The handler runs the matching inner transition at once or, while the shared-element
 * enter transition is still playing, stores it in postponedTransition. BondingTransitionListener
 * runs that stored action when the enter transition ends or is cancelled. Each handler also names
 * the reader image and background after the device address and then starts the postponed enter
 * transition. onSetupEnterTransition must run before the first state arrives, or deferral never
 * happens.
 */
package com.zalsavel.payments.android.ui.readers;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelStore;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat;

import com.zalsavel.android.commons.ext.state.StateExtKt;
import com.zalsavel.payments.android.models.readers.ReadersSettingsViewModel;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.resources.ReaderResources;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.ui.R;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * Screen providing feedback over bonding process.
 */
public final class BondingFragment extends Fragment implements TransitionController {

    /**
     * Holds the Kotlin property metadata for the viewModel delegate; getViewModel reads entry 0,
     * the only entry.
     */
    static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BondingFragment.class), "viewModel", "getViewModel()Lcom/zalsavel/payments/android/ui/readers/CardReadersViewModel;"))};
    public static final Companion Companion = new Companion(null);
    /**
     * Creates the view model lazily on the first getViewModel call. The store comes from
     * BondingViewModelStoreProvider, whose owner is requireActivity(), so the instance lives in
     * the host activity's store rather than this fragment's. The first call must happen while
     * attached, or requireActivity throws. The null factory producer means the default factory is
     * used.
     */
    private final Lazy viewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(CardReadersViewModel.class), (Function0<? extends ViewModelStore>) (new BondingViewModelStoreProvider((Function0) (new Function0<FragmentActivity>() {
        @Override
        public FragmentActivity invoke() {
            return BondingFragment.this.requireActivity();
        }
    }))), null);
    /**
     * True from onSetupEnterTransition until the shared-element enter transition ends or is
     * cancelled; while true, the state handlers defer their inner transition instead of running
     * it.
     */
    private boolean isTransitionPostponed;
    // Transition to run once the shared element enter transition has finished.
    private Function0<Unit> postponedTransition;
    /**
     * Loaded in onViewCreated, aimed at the overlay only in the stop-advertise state, and
     * cancelled in onDestroyView.
     */
    private Animator blinkAnimation;

    private final CardReadersViewModel getViewModel() {
        Lazy lazy = viewModel$delegate;
        KProperty property = $$delegatedProperties[0];
        return (CardReadersViewModel) lazy.getValue();
    }

    private ConstraintLayout contentRoot;
    private ImageView readerImage;
    private ImageView readerImageOverlay;
    private Group connectingGroup;
    private Group finalizingGroup;
    private Group stopAdvertiseGroup;
    private Button doneButton;
    private View animatedBackground;
    private View dimBackground;
    private Transition finalizingTransition;
    private Transition finalizingReverseTransition;

    private Transition connectingTransition;
    private Transition stopAdvertiseTransition;
    private Toolbar toolbar;

    /**
     * Insertion-ordered set of transition names that prepareSharedElementTransition fills with two
     * names per state; a repeated state for the same address adds nothing new.
     */
    private final Set<String> sharedElementTags = new LinkedHashSet();

    private final Transition.TransitionListener postponedTransitionListener = new BondingTransitionListener();

    /**
     * Dispatches on the concrete state type; any state other than the three handled ones is
     * ignored and leaves the screen as it is.
     */
    private final Observer<ReadersSettingsViewModel.State> observer = new Observer<ReadersSettingsViewModel.State>() {
        @Override
        public void onChanged(ReadersSettingsViewModel.State t) {
            onStateChanged(t);
        }

        public final void onStateChanged(ReadersSettingsViewModel.State state) {
            if (state instanceof ReadersSettingsViewModel.State.Bonding) {
                onBonding((ReadersSettingsViewModel.State.Bonding) state);
            } else if (state instanceof ReadersSettingsViewModel.State.FinalizingBonding) {
                onFinalizingBonding((ReadersSettingsViewModel.State.FinalizingBonding) state);
            } else if (state instanceof ReadersSettingsViewModel.State.AdvertisingStopNeeded) {
                onAdvertisingStopNeeded((ReadersSettingsViewModel.State.AdvertisingStopNeeded) state);
            }

        }
    };

    @Override
    public Set<String> getSharedElementTags() {
        return this.sharedElementTags;
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inner transitions are inflated once per fragment creation and reused by every
        // perform method, which first ends any running transition on contentRoot.
        TransitionInflater transitionInflater = TransitionInflater.from(this.requireContext());
        this.connectingTransition = transitionInflater.inflateTransition(R.transition.pairing_bonding_inner_connecting_animation);
        this.finalizingTransition = transitionInflater.inflateTransition(R.transition.pairing_bonding_inner_finalizing_animation);
        this.finalizingReverseTransition = transitionInflater.inflateTransition(R.transition.pairing_bonding_inner_finalizing_reverse_animation);
        this.stopAdvertiseTransition = transitionInflater.inflateTransition(R.transition.pairing_bonding_inner_stop_advertise_animation);
        this.setExitTransition(transitionInflater.inflateTransition(R.transition.pairing_bonding_exit_animation));
    }

    @Override

    public void onSetupEnterTransition(Class<? extends Fragment> previousFragment) {
        TransitionController.DefaultImpls.onSetupEnterTransition(this, previousFragment);
        TransitionInflater transitionInflater = TransitionInflater.from(this.requireContext());
        // Coming from ScanningFragment selects one shared-element animation; any other previous
        // fragment, including null since areEqual is null-safe, selects the code variant. Both get
        // postponedTransitionListener, so a handler's deferred action runs when the enter
        // transition finishes either way.
        if (Intrinsics.areEqual(previousFragment, ScanningFragment.class)) {
            setSharedElementEnterTransition(transitionInflater.inflateTransition(R.transition.pairing_bonding_enter_shared_animation).addListener(postponedTransitionListener));
        } else {
            setSharedElementEnterTransition(transitionInflater.inflateTransition(R.transition.pairing_bonding_code_enter_shared_animation).addListener(postponedTransitionListener));
        }
        // Set here rather than in onViewCreated so that states delivered while the enter
        // transition plays are deferred.
        isTransitionPostponed = true;
    }

    @SuppressLint("InflateParams")
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pairing_fragment_bonding, container, false);
    }

    @Override

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Holds the enter transition until prepareSharedElementTransition has named and filled the
        // shared views. If no state arrives, the fragment starts it after one second anyway.
        this.postponeEnterTransition(1, TimeUnit.SECONDS);
        this.contentRoot = (ConstraintLayout) view.findViewById(R.id.pairing_bonding_content);
        this.readerImage = (ImageView) view.findViewById(R.id.pairing_bonding_reader_image);
        this.readerImageOverlay = (ImageView) view.findViewById(R.id.pairing_bonding_reader_image_overlay);
        this.connectingGroup = (Group) view.findViewById(R.id.pairing_bonding_connecting_group);
        this.finalizingGroup = (Group) view.findViewById(R.id.pairing_bonding_finalizing_group);
        this.stopAdvertiseGroup = (Group) view.findViewById(R.id.pairing_bonding_stop_advertise_group);
        this.doneButton = (Button) view.findViewById(R.id.pairing_bonding_stop_advertise_button);
        this.animatedBackground = view.findViewById(R.id.pairing_bonding_animated_background);
        this.dimBackground = view.findViewById(R.id.pairing_bonding_dim_background);
        this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                FragmentActivity activity = BondingFragment.this.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }

            }
        });
        this.blinkAnimation = AnimatorInflaterCompat.loadAnimator(this.requireContext(), R.animator.pairing_pair_mode_check_button_blink);
        // All groups start hidden so that the first perform method's delayed transition animates
        // one of them into view.
        this.connectingGroup.setVisibility(View.INVISIBLE);
        this.finalizingGroup.setVisibility(View.INVISIBLE);
        this.stopAdvertiseGroup.setVisibility(View.INVISIBLE);
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                // Sends Continue to the view model; the button is enabled only by
                // performAdvertisingStopNeededTransition.
                getViewModel().intent((ReadersSettingsViewModel.ViewIntent) ReadersSettingsViewModel.ViewIntent.Continue.INSTANCE);
            }
        });
        // Observing with the view as owner means a state already held by the view model is
        // delivered once the view is started.
        StateExtKt.toLiveData(getViewModel().getState()).observe(getViewLifecycleOwner(), observer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are removed before cancelling so the cancel does not reach them after the view
        // is gone.
        if (blinkAnimation != null) {
            blinkAnimation.removeAllListeners();
        }

        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }

    }

    @Override

    public void onSetupExitTransition(Class<? extends Fragment> nextFragment) {
        TransitionController.DefaultImpls.onSetupExitTransition(this, nextFragment);
        // Hides both backgrounds before leaving, the same as the enter listener does once its
        // transition completes.
        this.dimBackground.setVisibility(View.INVISIBLE);
        this.animatedBackground.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds two transition names from the device address, so an address "X" yields
     * "readerImage-X" and "readerItemContainer-X". They must match the names used by the previous
     * screen for the shared elements to pair up. Starting the postponed transition is posted to
     * the image so the names and the image resource are applied first.
     */
    private final void prepareSharedElementTransition(String address, ReaderModel model, ReaderColor color) {
        ReaderResources resources = ReaderResourcesKt.toReaderResources(model, color);
        String readButtonTactionTransitionName = "readerImage-" + address;
        String configurablesContainerTransitionName = "readerItemContainer-" + address;
        ViewCompat.setTransitionName(this.readerImage, readButtonTactionTransitionName);
        ViewCompat.setTransitionName(this.animatedBackground, configurablesContainerTransitionName);
        Collection tags = (Collection) this.getSharedElementTags();
        tags.add(readButtonTactionTransitionName);
        tags.add(configurablesContainerTransitionName);
        this.toolbar.setTitle(resources.getTextModelName());
        this.readerImage.setImageResource(resources.getImage());
        this.readerImage.setContentDescription(this.getString(resources.getTextModelName()));
        this.readerImage.post(new Runnable() {
            public final void run() {
                startPostponedEnterTransition();
            }
        });

    }

    private final void onBonding(ReadersSettingsViewModel.State.Bonding state) {
        // While the enter transition runs, only the latest state's action is kept, because each
        // handler overwrites postponedTransition.
        if (isTransitionPostponed) {
            postponedTransition = new BondingTransitionAction();
        } else {
            performBondingTransition();
        }

        prepareSharedElementTransition(state.getDevice().getAddress(), state.getModel(), state.getDevice().getColor());
    }

    private final void performBondingTransition() {
        TransitionManager.endTransitions(this.contentRoot);
        TransitionManager.beginDelayedTransition(this.contentRoot, this.connectingTransition);
        this.connectingGroup.setVisibility(View.VISIBLE);
        this.finalizingGroup.setVisibility(View.INVISIBLE);
        this.stopAdvertiseGroup.setVisibility(View.INVISIBLE);
        this.doneButton.setEnabled(false);
        // Clears the highlighted cross that the stop-advertise state shows on the reader image.
        this.readerImageOverlay.setAlpha(0.0F);
        this.updateGroups();
    }

    private final void onFinalizingBonding(ReadersSettingsViewModel.State.FinalizingBonding state) {
        if (isTransitionPostponed) {
            // A deferred finalizing step runs the reverse transition (goingBackward true), while
            // an immediate one runs the forward transition.
            postponedTransition = new FinalizingBondingTransitionAction();
        } else {
            performFinalizingBondingTransition(false);
        }

        prepareSharedElementTransition(state.getDevice().getAddress(), state.getModel(), state.getDevice().getColor());
    }

    private final void performFinalizingBondingTransition(boolean goingBackward) {
        // The forward and reverse transitions differ only in which inflated resource animates the
        // same visibility changes below.
        Transition transition = goingBackward ? this.finalizingReverseTransition : this.finalizingTransition;
        TransitionManager.endTransitions(this.contentRoot);
        TransitionManager.beginDelayedTransition(this.contentRoot, transition);
        this.connectingGroup.setVisibility(View.INVISIBLE);
        this.finalizingGroup.setVisibility(View.VISIBLE);
        this.stopAdvertiseGroup.setVisibility(View.INVISIBLE);
        this.doneButton.setEnabled(false);
        this.readerImageOverlay.setAlpha(0.0F);
        this.updateGroups();
    }

    private final void onAdvertisingStopNeeded(ReadersSettingsViewModel.State.AdvertisingStopNeeded state) {
        ImageView overlay;
        if (isTransitionPostponed) {
            postponedTransition = (Function0) (new AdvertisingStopTransitionAction());
        } else {
            performAdvertisingStopNeededTransition();
        }

        // Picks the cross overlay by model: Miura gives the m6 image and MiuraContactless the m10
        // image. Any other model throws AssertionError, so this state is only expected for those
        // two readers. The overlay and blink are set up at once even when the group transition is
        // deferred.
        int overlayRes = 0;
        switch (state.getModel()) {
            case Miura:
                overlayRes = R.drawable.card_reader_miura_m6_highlighted_cross;
                break;
            case MiuraContactless:
                overlayRes = R.drawable.card_reader_miura_m10_highlighted_cross;
                break;
            default:
                String message = "Unsupported state for model " + state.getModel();
                throw new AssertionError(message);
        }

        overlay = this.readerImageOverlay;
        overlay.setImageResource(overlayRes);
        Animator animator = this.blinkAnimation;
        if (animator != null) {
            animator.setTarget(this.readerImageOverlay);
        }

        Animator animation = this.blinkAnimation;
        // The isStarted check keeps a repeated stop-advertise state from restarting the blink.
        if (animation != null && !animation.isStarted()) {
            animation.start();
        }

        this.prepareSharedElementTransition(state.getDevice().getAddress(), state.getModel(), state.getDevice().getColor());
    }

    private final void performAdvertisingStopNeededTransition() {
        TransitionManager.endTransitions(this.contentRoot);
        TransitionManager.beginDelayedTransition(this.contentRoot, this.stopAdvertiseTransition);
        this.connectingGroup.setVisibility(View.INVISIBLE);
        this.finalizingGroup.setVisibility(View.INVISIBLE);
        this.stopAdvertiseGroup.setVisibility(View.VISIBLE);
        // The only state that enables the done button and so allows the Continue intent.
        this.doneButton.setEnabled(true);
        this.updateGroups();
    }

    /**
     * Group.updatePreLayout pushes each group's visibility onto its referenced views so the
     * delayed transition captures the new end state; each perform method calls it after setting
     * visibilities.
     */
    private final void updateGroups() {
        this.connectingGroup.updatePreLayout(this.contentRoot);
        this.finalizingGroup.updatePreLayout(this.contentRoot);
        this.stopAdvertiseGroup.updatePreLayout(this.contentRoot);
    }

    /**
     * Creates the fragment with no arguments; all screen content comes from the view model's
     * state.
     */
    public static final class Companion {
        public final Fragment newInstance() {
            return (Fragment) (new BondingFragment());
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }


    /**
     * Attached to both shared-element enter transitions. End and cancel run the same code, so an
     * interrupted enter transition still applies the pending state instead of leaving every group
     * hidden.
     */
    private final class BondingTransitionListener extends TransitionListenerAdapter {

        @Override
        public void onTransitionCancel(Transition transition) {
            super.onTransitionCancel(transition);
            this.performPostponedTransition();
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            super.onTransitionEnd(transition);
            this.performPostponedTransition();
        }

        private final void performPostponedTransition() {
            // The backgrounds serve only the shared-element animation and are hidden once it is
            // over.
            dimBackground.setVisibility(View.INVISIBLE);
            animatedBackground.setVisibility(View.INVISIBLE);
            if (postponedTransition != null) {
                postponedTransition.invoke();
            }

            // Clearing the action and the flag makes the stored action run once, and makes later
            // states run their transitions immediately.
            postponedTransition = null;
            isTransitionPostponed = false;
        }

        BondingTransitionListener() {
        }
    }

    /*package*/  final class BondingTransitionAction extends Lambda implements Function0 {
        /**
         * Stored in postponedTransition by onBonding and invoked by the listener; it returns Unit
         * to satisfy Function0.
         */
        public Object invoke() {
            this.runBondingTransition();
            return Unit.INSTANCE;
        }

        public final void runBondingTransition() {
            performBondingTransition();
        }

        BondingTransitionAction() {
            super(0);
        }
    }

    /*package*/  final class FinalizingBondingTransitionAction extends Lambda implements Function0 {
        /**
         * Stored by onFinalizingBonding; unlike the immediate path, it runs the reverse finalizing
         * transition.
         */
        public Object invoke() {
            this.runFinalizingBondingTransition();
            return Unit.INSTANCE;
        }

        public final void runFinalizingBondingTransition() {
            performFinalizingBondingTransition(true);
        }

        FinalizingBondingTransitionAction() {
            super(0);
        }
    }

    /*package*/  final class AdvertisingStopTransitionAction extends Lambda implements Function0 {
        /**
         * Stored by onAdvertisingStopNeeded; the overlay and blink were already set up when it was
         * created, so only the group change is deferred.
         */
        public Object invoke() {
            this.runAdvertisingStopTransition();
            return Unit.INSTANCE;
        }

        public final void runAdvertisingStopTransition() {
            performAdvertisingStopNeededTransition();
        }

        AdvertisingStopTransitionAction() {
            super(0);
        }
    }
}
