/*
 * Shows the code a card reader must confirm during pairing, driven by state changes from a view
 * model scoped to the hosting activity, and coordinates its appearance with enter, exit and
 * shared-element transitions. onCreate and onSetupEnterTransition set isTransitionPostponed and
 * attach a listener to the enter transitions, and onViewCreated postpones the enter transition for
 * up to one second. When a ConfirmCode or ConfirmCodeOnReader state arrives, the views are filled
 * in, a post restarts the postponed transition, and revealing the description is held back until
 * that transition ends or is cancelled. Listener callbacks and view references depend on
 * onViewCreated having run first.
 */
package com.zalsavel.payments.android.ui.readers;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.Observer;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionListenerAdapter;
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat;

import com.zalsavel.android.commons.ext.state.StateExtKt;
import com.zalsavel.payments.android.models.readers.ReadersSettingsViewModel;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.resources.ReaderResources;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BondingCodeFragment extends Fragment implements TransitionController {

    /**
     * Property reference read by getViewModel alongside viewModel$delegate.
     */
    static final /* synthetic */ KProperty[] $$delegatedProperties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BondingCodeFragment.class), "viewModel", "getViewModel()Lcom/zalsavel/payments/android/ui/readers/CardReadersViewModel;"))
    };
    public static final Companion Companion = new Companion(null);
    private ImageView readerConfirmImage;
    private ImageView readerImage;
    private ImageView readerOverlayImage;
    private TextView codeText;
    private TextView descriptionText;
    private Toolbar toolbar;
    private ViewGroup contentRoot;
    /**
     * Resolved on first getViewModel call; the store comes from the hosting activity, so fragments
     * of the same activity share one CardReadersViewModel, and the null factory producer leaves
     * the default factory in use.
     */
    private final Lazy viewModel$delegate;
    /**
     * Transition names registered by prepareSharedElementTransition; the LinkedHashSet keeps
     * insertion order and ignores a name added twice.
     */
    private final Set<String> sharedElementTags;
    /**
     * Holds at most one pending action; a second state arriving while still postponed replaces the
     * first action rather than queueing it.
     */
    private Function0<Unit> postponedTransition;
    /**
     * True from onCreate or onSetupEnterTransition until a listened-to transition ends or is
     * cancelled, which decides whether state handlers act now or defer.
     */
    private boolean isTransitionPostponed;
    private final Transition.TransitionListener postponedTransitionListener;
    /**
     * One instance reused across view recreations; onViewCreated registers it against the view
     * lifecycle, so it is detached each time the view is destroyed.
     */
    private final Observer<ReadersSettingsViewModel.State> observer;
    /**
     * Loaded fresh in every onViewCreated and stopped in onDestroyView; null only before the first
     * view exists.
     */
    private Animator blinkAnimation;
    private Animator readerOverlayAnimation;

    public BondingCodeFragment() {
        // Supplies the hosting activity as the owner of the shared view model
        final class OwnerProducer extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                return this.dispatchState();
            }

            public final FragmentActivity dispatchState() {
                return BondingCodeFragment.this.requireActivity();
            }

            OwnerProducer() {
                super(0);
            }
        }
        Object ownerProducer = (Function0)(new OwnerProducer());
        Object factoryProducer = null;

        this.viewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(CardReadersViewModel.class), (Function0)(new BondingCodeViewModelStoreProvider((Function0)ownerProducer)), (Function0)factoryProducer);
        this.sharedElementTags = new LinkedHashSet();
        this.postponedTransitionListener = new TransitionListenerAdapter() {
            @Override
            public void onTransitionCancel(@NotNull Transition transition) {
                super.onTransitionCancel(transition);
                this.performPostponedTransition();
            }

            @Override
            public void onTransitionEnd(@NotNull Transition transition) {
                super.onTransitionEnd(transition);
                this.performPostponedTransition();
            }

            // Both end and cancel route here, so the deferred action still runs when a transition
            // is interrupted. The flag is cleared after the call, so anything the action triggers
            // while running still sees the postponed state.
            private final void performPostponedTransition() {
                Function0 pending = BondingCodeFragment.this.postponedTransition;
                if (pending != null) {
                    pending.invoke();
                }

                BondingCodeFragment.this.postponedTransition = null;
                BondingCodeFragment.this.isTransitionPostponed = false;
            }
        };
        this.observer = (Observer)(new Observer() {
            @Override
            public void onChanged(Object value) {
                this.dispatchState((ReadersSettingsViewModel.State)value);
            }

            // Any other state type is ignored, leaving the views as they were.
            public final void dispatchState(ReadersSettingsViewModel.State state) {
                if (state instanceof ReadersSettingsViewModel.State.ConfirmCode) {
                    BondingCodeFragment.this.onConfirmCode((ReadersSettingsViewModel.State.ConfirmCode)state);
                } else if (state instanceof ReadersSettingsViewModel.State.ConfirmCodeOnReader) {
                    BondingCodeFragment.this.onConfirmCodeOnReader((ReadersSettingsViewModel.State.ConfirmCodeOnReader)state);
                }

            }
        });
    }

    @Override
    @NotNull
    public Set<String> getSharedElementTags() {
        return this.sharedElementTags;
    }

    @Override
    public void onSetupEnterTransition(@NotNull Class<? extends Fragment> fromFragmentClass) {
        TransitionController.DefaultImpls.onSetupEnterTransition(this, fromFragmentClass);
        // Adds the same deferral listener to the shared-element enter transition, so whichever of
        // the listened-to transitions finishes first releases the pending action.
        this.setSharedElementEnterTransition((Transition)(TransitionInflater.from(this.requireContext()).inflateTransition(com.zalsavel.payments.android.ui.R.transition.pairing_bonding_code_enter_shared_animation).addListener(this.postponedTransitionListener)));
        this.isTransitionPostponed = true;
    }

    @Override
    public void onSetupExitTransition(@NotNull Class<? extends Fragment> toFragmentClass) {
        TransitionController.DefaultImpls.onSetupExitTransition(this, toFragmentClass);
        // Hides the confirm image, overlay and code before the exit transition runs; it needs
        // onViewCreated to have assigned these views, otherwise the first check throws.
        ImageView image = this.readerConfirmImage;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerConfirmImage");
        }

        image.setVisibility(View.INVISIBLE);
        image = this.readerOverlayImage;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerOverlayImage");
        }

        image.setVisibility(View.INVISIBLE);
        TextView code = this.codeText;
        if (code == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeText");
        }

        code.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransitionInflater transitions = TransitionInflater.from(this.requireContext());
        // Only the enter transition gets the listener; the exit transition completing never runs a
        // pending action.
        this.setEnterTransition((Transition)(transitions.inflateTransition(com.zalsavel.payments.android.ui.R.transition.pairing_bonding_code_enter_animation).addListener(this.postponedTransitionListener)));
        this.setExitTransition((Transition)(transitions.inflateTransition(com.zalsavel.payments.android.ui.R.transition.pairing_bonding_code_exit_animation)));
        this.isTransitionPostponed = true;
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.zalsavel.payments.android.ui.R.layout.pairing_fragment_bonding_code, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Holds the enter transition until updateView posts startPostponedEnterTransition, or for
        // at most one second if no matching state arrives.
        this.postponeEnterTransition(1L, TimeUnit.SECONDS);
        this.contentRoot = (ViewGroup)view.findViewById(com.zalsavel.payments.android.ui.R.id.pairing_bonding_code_content);
        this.readerImage = (ImageView)view.findViewById(com.zalsavel.payments.android.ui.R.id.pairing_bonding_code_reader_image);
        this.readerOverlayImage = (ImageView)view.findViewById(com.zalsavel.payments.android.ui.R.id.pairing_bonding_code_reader_image_overlay);
        ImageView image = this.readerOverlayImage;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerOverlayImage");
        }

        // Overlay and confirm images start fully transparent; only the animators started in
        // updateView change them afterward.
        image.setAlpha(0.0F);
        this.codeText = (TextView)view.findViewById(com.zalsavel.payments.android.ui.R.id.pairing_bonding_code_title);
        this.descriptionText = (TextView)view.findViewById(com.zalsavel.payments.android.ui.R.id.pairing_bonding_code_description);
        this.readerConfirmImage = (ImageView)view.findViewById(com.zalsavel.payments.android.ui.R.id.pairing_bonding_code_reader_image_confirm);
        image = this.readerConfirmImage;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerConfirmImage");
        }

        image.setAlpha(0.0F);
        this.blinkAnimation = AnimatorInflaterCompat.loadAnimator((Context)(this.requireContext()), com.zalsavel.payments.android.ui.R.animator.pairing_pair_mode_check_button_blink);
        this.readerOverlayAnimation = AnimatorInflaterCompat.loadAnimator((Context)(this.requireContext()), com.zalsavel.payments.android.ui.R.animator.pairing_pair_mode_reader_overlap_alpha);
        this.toolbar = (Toolbar)view.findViewById(com.zalsavel.payments.android.ui.R.id.toolbar);
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }

        OnClickListener backListener = (OnClickListener)(new OnClickListener() {
            @Override
            public final void onClick(View it) {
                // getActivity can be null once the fragment is detached, in which case the click
                // does nothing.
                FragmentActivity activity = BondingCodeFragment.this.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }

            }
        });
        toolbar.setNavigationOnClickListener(backListener);
        // Registered last so every view field is assigned before the first state is delivered,
        // since a current state may be dispatched as soon as the owner is started.
        StateExtKt.toLiveData(this.getViewModel().getState()).observe(this.getViewLifecycleOwner(), this.observer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are dropped before cancel so cancellation callbacks reach nothing tied to the
        // destroyed view.
        Animator animator = this.blinkAnimation;
        if (animator != null) {
            animator.removeAllListeners();
        }

        animator = this.blinkAnimation;
        if (animator != null) {
            animator.cancel();
        }

        animator = this.readerOverlayAnimation;
        if (animator != null) {
            animator.removeAllListeners();
        }

        animator = this.readerOverlayAnimation;
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Handles a code shown in the app: reveals the description now, or stores it for
     * performPostponedTransition when a transition is still pending. Example: a state arriving at
     * onViewCreated time finds isTransitionPostponed true from onCreate, so the description stays
     * hidden until the enter transition ends.
     */
    private final void onConfirmCode(ReadersSettingsViewModel.State.ConfirmCode state) {
        if (this.isTransitionPostponed) {
            final class PerformConfirmCodeReference extends FunctionReference implements Function0 {
                @Override
                public Object invoke() {
                    this.runConfirmCode();
                    return Unit.INSTANCE;
                }

                public final void runConfirmCode() {
                    ((BondingCodeFragment)this.receiver).performConfirmCode();
                }

                PerformConfirmCodeReference(BondingCodeFragment fragment) {
                    super(0, fragment);
                }

                @Override
                public final String getName() {
                    return "performConfirmCode";
                }

                @Override
                public final KDeclarationContainer getOwner() {
                    return Reflection.getOrCreateKotlinClass(BondingCodeFragment.class);
                }

                @Override
                public final String getSignature() {
                    return "performConfirmCode()V";
                }
            }
            this.postponedTransition = (Function0)(new PerformConfirmCodeReference((BondingCodeFragment)this));
        } else {
            this.performConfirmCode();
        }

        // Only this state sends the ConfirmCode intent; onConfirmCodeOnReader fills the same views
        // without notifying the view model.
        this.getViewModel().intent((ReadersSettingsViewModel.ViewIntent)ReadersSettingsViewModel.ViewIntent.ConfirmCode.INSTANCE);
        this.updateView(state.getModel(), state.getCode(), state.getDevice().getColor());
        // The tag is added after the views are filled, so the reader image carries its transition
        // name by the time the shared-element transition to the next screen is set up.
        this.prepareSharedElementTransition(state.getDevice().getAddress(), state.getModel(), state.getDevice().getColor());
    }

    /**
     * Sets the confirm image and starts its blink, sets the toolbar title, code, reader image and
     * overlay from the model and color, then starts the overlay animator. Every view field must
     * already be assigned by onViewCreated or the checks throw.
     */
    private final void updateView(ReaderModel readerModel, String code, ReaderColor color) {
        ImageView confirmImage = this.readerConfirmImage;
        if (confirmImage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerConfirmImage");
        }

        confirmImage.setImageResource(com.zalsavel.payments.android.ui.R.drawable.card_reader_datecs_v2_pulse_confirm);
        Animator blink = this.blinkAnimation;
        if (blink != null) {
            ImageView blinkTarget = this.readerConfirmImage;
            if (blinkTarget == null) {
                Intrinsics.throwUninitializedPropertyAccessException("readerConfirmImage");
            }

            blink.setTarget(blinkTarget);
        }

        blink = this.blinkAnimation;
        if (blink != null) {
            blink.start();
        }

        // Resources for the reader model and color supply both the title and the image content
        // descriptions.
        final ReaderResources modelResources = ReaderResourcesKt.toReaderResources(readerModel, color);
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }

        toolbar.setTitle(modelResources.getTextModelName());
        TextView codeView = this.codeText;
        if (codeView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("codeText");
        }

        codeView.setText(code);
        ViewGroup content = this.contentRoot;
        if (content == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentRoot");
        }

        // Posting delays the transition restart until after the current frame's work, so it begins
        // with the new image and text in place instead of the empty layout.
        content.post((Runnable)(new Runnable() {
            @Override
            public final void run() {
                BondingCodeFragment.this.startPostponedEnterTransition();
            }
        }));
        ImageView image = this.readerImage;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        image.setImageResource(modelResources.getImage());
        image = this.readerImage;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        image.setContentDescription(this.getString(modelResources.getTextModelName()));
        int pairImage = this.getReaderPairingImageResource(color);
        image = this.readerOverlayImage;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerOverlayImage");
        }

        image.setImageResource(pairImage);
        image = this.readerOverlayImage;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerOverlayImage");
        }

        image.setContentDescription(this.getString(modelResources.getTextModelName()));
        Animator overlayAlpha = this.readerOverlayAnimation;
        if (overlayAlpha != null) {
            ImageView overlayTarget = this.readerOverlayImage;
            if (overlayTarget == null) {
                Intrinsics.throwUninitializedPropertyAccessException("readerOverlayImage");
            }

            overlayAlpha.setTarget(overlayTarget);
        }

        overlayAlpha = this.readerOverlayAnimation;
        if (overlayAlpha != null) {
            overlayAlpha.start();
        }

    }

    /**
     * Picks the pairing overlay drawable: Black and Ocean get their own images, and every other
     * color falls back to the white one. A null color throws NullPointerException at the switch.
     */
    private final int getReaderPairingImageResource(ReaderColor readerColor) {
        int imageResource;
        switch(readerColor) {
            case Black:
                imageResource = com.zalsavel.payments.android.ui.R.drawable.card_reader_pairing_datecs_v2_black;
                break;
            case Ocean:
                imageResource = com.zalsavel.payments.android.ui.R.drawable.card_reader_pairing_datecs_v2_ocean;
                break;
            default:
                imageResource = com.zalsavel.payments.android.ui.R.drawable.card_reader_pairing_datecs_v2_white;
        }

        return imageResource;
    }

    private final void prepareSharedElementTransition(String deviceAddress, ReaderModel readerModel, ReaderColor readerColor) {
        // Example: a device address of R1 gives the name readerImage-R1, unique per reader so the
        // next screen can match the same image.
        String transitionName = "readerImage-" + deviceAddress;
        ImageView image = this.readerImage;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        ViewCompat.setTransitionName((View)image, transitionName);
        this.getSharedElementTags().add(transitionName);
    }

    /**
     * Run either directly or through postponedTransition once the enter transition has finished or
     * been cancelled.
     */
    private final void performConfirmCode() {
        TextView description = this.descriptionText;
        if (description == null) {
            Intrinsics.throwUninitializedPropertyAccessException("descriptionText");
        }

        description.setVisibility(View.VISIBLE);
    }

    /**
     * Same deferral as onConfirmCode, used when the code is confirmed on the reader itself.
     */
    private final void onConfirmCodeOnReader(ReadersSettingsViewModel.State.ConfirmCodeOnReader state) {
        if (this.isTransitionPostponed) {
            final class PerformConfirmCodeOnReaderReference extends FunctionReference implements Function0 {
                @Override
                public Object invoke() {
                    this.runConfirmCodeOnReader();
                    return Unit.INSTANCE;
                }

                public final void runConfirmCodeOnReader() {
                    ((BondingCodeFragment)this.receiver).performConfirmCodeOnReader();
                }

                PerformConfirmCodeOnReaderReference(BondingCodeFragment fragment) {
                    super(0, fragment);
                }

                @Override
                public final String getName() {
                    return "performConfirmCodeOnReader";
                }

                @Override
                public final KDeclarationContainer getOwner() {
                    return Reflection.getOrCreateKotlinClass(BondingCodeFragment.class);
                }

                @Override
                public final String getSignature() {
                    return "performConfirmCodeOnReader()V";
                }
            }
            this.postponedTransition = (Function0)(new PerformConfirmCodeOnReaderReference((BondingCodeFragment)this));
        } else {
            this.performConfirmCodeOnReader();
        }

        this.updateView(state.getModel(), state.getCode(), state.getDevice().getColor());
        this.prepareSharedElementTransition(state.getDevice().getAddress(), state.getModel(), state.getDevice().getColor());
    }

    private final void performConfirmCodeOnReader() {
        TextView description = this.descriptionText;
        if (description == null) {
            Intrinsics.throwUninitializedPropertyAccessException("descriptionText");
        }

        description.setVisibility(View.VISIBLE);
    }

    /**
     * Reading the lazy creates or fetches the activity-scoped view model, so this must not be
     * called before the fragment is attached.
     */
    private final CardReadersViewModel getViewModel() {
        Lazy lazy = this.viewModel$delegate;
        KProperty property = $$delegatedProperties[0];
        return (CardReadersViewModel)lazy.getValue();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final Fragment newInstance() {
            // Takes no arguments; all data arrives later through view model state.
            return (Fragment)(new BondingCodeFragment());
        }
    }
}
