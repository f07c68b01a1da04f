/*
 * Shows the reader pairing instructions as two steps, power on and pair mode, each a Scene swapped
 * inside one container, with per-model reader images, animated arrows, a blinking or glowing
 * highlight and fading icons. onViewCreated fills every view and animation field and then
 * subscribes to the activity-scoped view model's state. Each ShowPowerOnInstructions or
 * ShowPairingModeInstructions state goes to a handler that stops the other step's animations, runs
 * the model's helper and switches scenes. Each scene's next button sends a Continue intent back to
 * the view model. The shared-element enter transition waits until the reader image is updated, and
 * onDestroyView stops all five animations the fragment holds.
 */
package com.zalsavel.payments.android.ui.readers;

import android.animation.Animator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.transition.Scene;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionManager;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat;
import androidx.lifecycle.Observer;

import com.zalsavel.android.commons.ext.state.StateExtKt;
import com.zalsavel.payments.android.models.readers.ReadersSettingsViewModel;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.resources.ReaderResources;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.ui.R;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

/**
 * The two TransitionController setup callbacks forward to the interface's default implementations,
 * and the tags that interface reads come from sharedElementTags.
 */
public final class PairSetupFragment extends Fragment implements TransitionController {
    /**
     * Holds the property metadata for the delegated viewModel; it is filled once in the static
     * initializer.
     */
    private static final KProperty[] delegatedProperties;
    public static final Companion Companion = new Companion(null);
    /**
     * Transition names given to the reader image, one per model seen. A LinkedHashSet ignores a
     * tag that is added again when the same state arrives twice, and it keeps the order in which
     * tags were first added.
     */
    private final Set<String> sharedElementTags = new LinkedHashSet();
    /**
     * The activity-scoped view model, created on first read through getViewModel; the constructor
     * sets it up.
     */
    private final Lazy viewModelLazy;
    /**
     * Built in the constructor and registered in onViewCreated against the view lifecycle owner,
     * so it stops receiving states once the view is destroyed.
     */
    private final Observer<ReadersSettingsViewModel.State> observer;
    /**
     * These view fields are assigned in onViewCreated. Each use checks for null and throws
     * UninitializedPropertyAccessException, so a state handler running before onViewCreated would
     * fail.
     */
    private ImageView readerImage;
    private ImageView readerImageOverlay;
    private ImageView readerImageBluetoothIcon;
    private Toolbar toolbar;
    private ImageView powerOnAnimTop;
    private ImageView powerOnAnimSide;
    private ViewGroup sceneContainer;
    /**
     * Both scenes use sceneContainer as their root. Entering one replaces the other's layout, and
     * findViewById on either scene root searches whichever layout is showing.
     */
    private Scene scenePowerOn;
    private Scene scenePairMode;
    /**
     * Blink animator for the pair-mode highlight on two of the models. It is pointed at the
     * overlay each time it is used, and stopPairModeAnimations cancels it.
     */
    private Animator blinkAnimation;
    /**
     * AnimatedVectorDrawableCompat.create may return null, so every use of the glow and the three
     * arrow drawables is null-checked.
     */
    private AnimatedVectorDrawableCompat glowAnimation;
    private AnimatedVectorDrawableCompat m06ArrowAnimation;
    private AnimatedVectorDrawableCompat m10ArrowAnimation;
    private AnimatedVectorDrawableCompat datecsV1ArrowAnimation;
    /**
     * Slide transitions used only when moving from one scene to the other. They are inflated once
     * in onCreate, so they are kept when the view is recreated.
     */
    private Transition powerOnTransition;
    private Transition pairModeTransition;

    @Override
    public void onSetupEnterTransition(Class<? extends Fragment> fragment) {
        TransitionController.DefaultImpls.onSetupEnterTransition(this, fragment);
    }

    @Override
    public void onSetupExitTransition(Class<? extends Fragment> fragment) {
        TransitionController.DefaultImpls.onSetupExitTransition(this, fragment);
    }

    @Override
    public Set<String> getSharedElementTags() {
        return this.sharedElementTags;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared-element enter transition is set here so it is in place before the fragment's
        // entry runs. The two slide transitions are only kept for later scene switches.
        TransitionInflater inflater = TransitionInflater.from(this.requireContext());
        this.setSharedElementEnterTransition(inflater.inflateTransition(R.transition.pairing_pair_setup_enter_shared_animation));
        this.powerOnTransition = inflater.inflateTransition(R.transition.pairing_pair_setup_power_on_slide_animation);
        this.pairModeTransition = inflater.inflateTransition(R.transition.pairing_pair_setup_pair_mode_slide_animation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pairing_fragment_pair_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Holds back the enter transition until a state handler calls
        // startPostponedEnterTransition after updating the reader image. If no state arrives, it
        // starts after one second anyway.
        this.postponeEnterTransition(1L, TimeUnit.SECONDS);
        View view2 = view.findViewById(R.id.pairing_pair_setup_reader_image);
        this.readerImage = (ImageView)view2;
        view2 = view.findViewById(R.id.pairing_pair_setup_reader_image_overlay);
        this.readerImageOverlay = (ImageView)view2;
        view2 = view.findViewById(R.id.pairing_pair_setup_reader_image_bluetooth_icon);
        this.readerImageBluetoothIcon = (ImageView)view2;
        view2 = view.findViewById(R.id.toolbar);
        this.toolbar = (Toolbar)view2;
        // The field was just assigned, so this throws only if findViewById found no toolbar in the
        // inflated layout. The same holds for the other null checks in this method.
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }

        // The back arrow uses the activity's back handling. getActivity returns null once the
        // fragment is detached, hence the check.
        toolbar.setNavigationOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                FragmentActivity activity = PairSetupFragment.this.getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }

            }
        }));
        view2 = view.findViewById(R.id.pairing_power_on_animation_top);
        this.powerOnAnimTop = (ImageView)view2;
        view2 = view.findViewById(R.id.pairing_power_on_animation_side);
        this.powerOnAnimSide = (ImageView)view2;
        view2 = view.findViewById(R.id.pairing_pair_setup_scene_container);
        this.sceneContainer = (ViewGroup)view2;
        LayoutInflater layoutInflater = this.getLayoutInflater();
        ViewGroup container = this.sceneContainer;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sceneContainer");
        }

        View sceneView = layoutInflater.inflate(R.layout.pairing_fragment_pair_setup_power_on_scene, container, false);
        view2 = sceneView.findViewById(R.id.pairing_pair_setup_scene_next_button);
        ((Button)view2).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                PairSetupFragment.this.getViewModel().intent((ReadersSettingsViewModel.ViewIntent)ReadersSettingsViewModel.ViewIntent.Continue.INSTANCE);
            }
        }));
        layoutInflater = this.getLayoutInflater();
        container = this.sceneContainer;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sceneContainer");
        }

        sceneView = layoutInflater.inflate(R.layout.pairing_fragment_pair_setup_pair_mode_scene, container, false);
        view2 = sceneView.findViewById(R.id.pairing_pair_setup_scene_next_button);
        ((Button)view2).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                PairSetupFragment.this.getViewModel().intent((ReadersSettingsViewModel.ViewIntent)ReadersSettingsViewModel.ViewIntent.Continue.INSTANCE);
            }
        }));
        container = this.sceneContainer;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sceneContainer");
        }

        // getSceneForLayout returns the Scene cached on this container for the layout id, creating
        // it on the first call. The layout itself is inflated only when the scene is entered.
        this.scenePowerOn = Scene.getSceneForLayout(container, R.layout.pairing_fragment_pair_setup_power_on_scene, this.requireContext());
        container = this.sceneContainer;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sceneContainer");
        }

        this.scenePairMode = Scene.getSceneForLayout(container, R.layout.pairing_fragment_pair_setup_pair_mode_scene, this.requireContext());
        // The animator and the four drawables are loaded again for each new view. onDestroyView
        // stops them, but the fields keep the old instances until the next onViewCreated replaces
        // them.
        this.blinkAnimation = AnimatorInflaterCompat.loadAnimator(this.requireContext(), R.animator.pairing_pair_mode_check_button_blink);
        this.glowAnimation = AnimatedVectorDrawableCompat.create(this.requireContext(), R.drawable.anim_datecs_v1_pairing_mode_pulse);
        this.m06ArrowAnimation = AnimatedVectorDrawableCompat.create(this.requireContext(), R.drawable.anim_miura_m6_power_on_arrow);
        this.m10ArrowAnimation = AnimatedVectorDrawableCompat.create(this.requireContext(), R.drawable.anim_miura_m10_power_on_arrow);
        this.datecsV1ArrowAnimation = AnimatedVectorDrawableCompat.create(this.requireContext(), R.drawable.anim_datecs_v1_power_on_arrow);
        // All four overlay views start fully transparent. The model helpers fade the relevant ones
        // in with animate().alpha(1), and each state handler resets the other step's views to 0.
        ImageView imageView = this.powerOnAnimTop;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimTop");
        }

        imageView.setAlpha(0.0F);
        imageView = this.powerOnAnimSide;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimSide");
        }

        imageView.setAlpha(0.0F);
        imageView = this.readerImageOverlay;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageOverlay");
        }

        imageView.setAlpha(0.0F);
        imageView = this.readerImageBluetoothIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageBluetoothIcon");
        }

        imageView.setAlpha(0.0F);
        // Subscribed last because the state handlers dereference every field assigned above; a
        // state delivered before this point would hit an uninitialized field and throw.
        StateExtKt.toLiveData(this.getViewModel().getState()).observe(this.getViewLifecycleOwner(), this.observer);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The animations live in fields and outlive the view, so they are stopped here and stop
        // driving the destroyed views.
        this.stopPairModeAnimations();
        this.stopPowerOnAnimations();
    }

    /**
     * Cancels the blink animator and drops its listeners, then clears the glow drawable's
     * callbacks and stops it. Each field is null-checked because it is null before the first
     * onViewCreated.
     */
    private final void stopPairModeAnimations() {
        Animator blink = this.blinkAnimation;
        if (blink != null) {
            blink.cancel();
        }

        blink = this.blinkAnimation;
        if (blink != null) {
            blink.removeAllListeners();
        }

        AnimatedVectorDrawableCompat glow = this.glowAnimation;
        if (glow != null) {
            glow.clearAnimationCallbacks();
        }

        glow = this.glowAnimation;
        if (glow != null) {
            glow.stop();
        }

    }

    /**
     * Stops the three power-on arrow drawables in the same way: callbacks are cleared first, then
     * the drawable is stopped. A null field is skipped.
     */
    private final void stopPowerOnAnimations() {
        AnimatedVectorDrawableCompat arrowAnimation = this.datecsV1ArrowAnimation;
        if (arrowAnimation != null) {
            arrowAnimation.clearAnimationCallbacks();
        }

        arrowAnimation = this.datecsV1ArrowAnimation;
        if (arrowAnimation != null) {
            arrowAnimation.stop();
        }

        arrowAnimation = this.m10ArrowAnimation;
        if (arrowAnimation != null) {
            arrowAnimation.clearAnimationCallbacks();
        }

        arrowAnimation = this.m10ArrowAnimation;
        if (arrowAnimation != null) {
            arrowAnimation.stop();
        }

        arrowAnimation = this.m06ArrowAnimation;
        if (arrowAnimation != null) {
            arrowAnimation.clearAnimationCallbacks();
        }

        arrowAnimation = this.m06ArrowAnimation;
        if (arrowAnimation != null) {
            arrowAnimation.stop();
        }

    }

    /**
     * Handles the power-on step: sets the transition name, plays the model's arrow, resets
     * pair-mode visuals, updates the title and image, releases the postponed entry and switches to
     * scenePowerOn.
     */
    private final void onShowPowerOnInstructions(final ReadersSettingsViewModel.State.ShowPowerOnInstructions state) {
        // The tag is "readerImage-" plus the model's string form, so each model gets its own
        // transition name. The set keeps one entry per model however often the state repeats.
        String screenTransitionTag = "readerImage-" + state.getModel();
        this.getSharedElementTags().add(screenTransitionTag);
        ImageView imageView = this.readerImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        ViewCompat.setTransitionName((View)imageView, screenTransitionTag);
        // A resource integer in milliseconds. The helpers use it both as the start delay and as
        // the fade duration, so a fade ends at twice this value; with 250 a view fades from 250 ms
        // to 500 ms.
        long animationDuration = (long)this.getResources().getInteger(R.integer.pairing_enter_animation_duration_half);
        // Looked up with ReaderColor.Unknown; it supplies the title string id and image id used
        // below.
        final ReaderResources resources = ReaderResourcesKt.toReaderResources(state.getModel(), ReaderColor.Unknown);
        ReaderModel model = state.getModel();
        // Any model outside these three throws AssertionError. By then the tag and transition name
        // are already set, but the images, title and scene have not changed.
        switch (model) {
            case Miura:
                this.onMiuraPowerOn(animationDuration);
                break;
            case MiuraContactless:
                this.onMiuraContactlessPowerOn(animationDuration);
                break;
            case DatecsV1:
                this.onDatecsV1PowerOn(animationDuration);
                break;
            default:
                throw new AssertionError("Not supported model " + state.getModel());
        }

        // Leaving pair mode: the blink and glow are stopped, and the overlay and Bluetooth icon
        // that pair mode faded in are made transparent again.
        this.stopPairModeAnimations();
        imageView = this.readerImageOverlay;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageOverlay");
        }

        imageView.setAlpha(0.0F);
        imageView = this.readerImageBluetoothIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageBluetoothIcon");
        }

        imageView.setAlpha(0.0F);
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }

        toolbar.setTitle(resources.getTextModelName());
        imageView = this.readerImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        imageView.setImageResource(resources.getImage());
        imageView = this.readerImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        imageView.setContentDescription(this.getString(resources.getTextModelName()));
        imageView = this.readerImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        // Posted so that the postponed enter transition starts only after the new image,
        // description and transition name are in place.
        imageView.post((Runnable)(new Runnable() {
            @Override
            public final void run() {
                PairSetupFragment.this.startPostponedEnterTransition();
            }
        }));
        Scene scene = this.scenePowerOn;
        if (scene == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scenePowerOn");
        }

        // The enter action runs each time the scene is entered, after its layout has been inflated
        // into sceneContainer. This way the description and button listener are set on the freshly
        // inflated views every time.
        scene.setEnterAction((Runnable)(new Runnable() {
            @Override
            public final void run() {
                Scene powerOnScene = PairSetupFragment.this.scenePowerOn;
                if (powerOnScene == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scenePowerOn");
                }

                TextView descriptionView = (TextView)powerOnScene.getSceneRoot().findViewById(R.id.pairing_pair_setup_scene_description);
                // Miura and MiuraContactless show the HTML power-on text. Any other model gets
                // INVISIBLE, which hides the text but keeps its space in the layout.
                if (state.getModel() != ReaderModel.Miura && state.getModel() != ReaderModel.MiuraContactless) {
                    descriptionView.setVisibility(View.INVISIBLE);
                } else {
                    // The flag FROM_HTML_MODE_COMPACT separates block elements with
                    // single line breaks.
                    descriptionView.setText(HtmlCompat.fromHtml(PairSetupFragment.this.getString(R.string.pairing_power_on_miura_description), HtmlCompat.FROM_HTML_MODE_COMPACT));
                    descriptionView.setVisibility(View.VISIBLE);
                }

                powerOnScene = PairSetupFragment.this.scenePowerOn;
                if (powerOnScene == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scenePowerOn");
                }

                // Attached again on each entry because entering the scene re-inflates its views,
                // which drops earlier listeners.
                View nextButton = powerOnScene.getSceneRoot().findViewById(R.id.pairing_pair_setup_scene_next_button);
                ((Button)nextButton).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        PairSetupFragment.this.getViewModel().intent((ReadersSettingsViewModel.ViewIntent)ReadersSettingsViewModel.ViewIntent.Continue.INSTANCE);
                    }
                }));
            }
        }));
        ViewGroup container = this.sceneContainer;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sceneContainer");
        }

        // Slide only when coming from the pair mode scene; otherwise switch without the slide transition
        scene = Scene.getCurrentScene(container);
        Scene otherScene = this.scenePairMode;
        if (otherScene == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scenePairMode");
        }

        // There are three cases, based on the container's current scene. Coming from pair mode, it
        // slides with powerOnTransition. Already on power on, go with a null transition re-enters
        // without animation but still runs the enter action. In any other case, such as the first
        // state when no scene is current, TransitionManager.go uses its default transition.
        if (Intrinsics.areEqual(scene, otherScene)) {
            otherScene = this.scenePowerOn;
            if (otherScene == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scenePowerOn");
            }

            Transition transition = this.powerOnTransition;
            if (transition == null) {
                Intrinsics.throwUninitializedPropertyAccessException("powerOnTransition");
            }

            TransitionManager.go(otherScene, transition);
        } else {
            otherScene = this.scenePowerOn;
            if (otherScene == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scenePowerOn");
            }

            if (Intrinsics.areEqual(scene, otherScene)) {
                otherScene = this.scenePowerOn;
                if (otherScene == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scenePowerOn");
                }

                TransitionManager.go(otherScene, (Transition)null);
            } else {
                otherScene = this.scenePowerOn;
                if (otherScene == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scenePowerOn");
                }

                TransitionManager.go(otherScene);
            }
        }
    }

    /**
     * Mirror of onShowPowerOnInstructions for the pair-mode step: it plays the model's pair-mode
     * highlight, resets the power-on arrows and switches to scenePairMode.
     */
    private final void onShowPairModeInstructions(final ReadersSettingsViewModel.State.ShowPairingModeInstructions state) {
        String screenTransitionTag = "readerImage-" + state.getModel();
        this.getSharedElementTags().add(screenTransitionTag);
        ImageView imageView = this.readerImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        ViewCompat.setTransitionName((View)imageView, screenTransitionTag);
        long animationDuration = (long)this.getResources().getInteger(R.integer.pairing_enter_animation_duration_half);
        final ReaderResources resources = ReaderResourcesKt.toReaderResources(state.getModel(), ReaderColor.Unknown);
        ReaderModel model = state.getModel();
        // As in the power-on handler, an unsupported model throws after the tag and transition
        // name are set and before any image or scene changes.
        switch (model) {
            case Miura:
                this.onMiuraPairMode(animationDuration);
                break;
            case MiuraContactless:
                this.onMiuraContactlessPairMode(animationDuration);
                break;
            case DatecsV1:
                this.onDatecsV1PairMode(animationDuration);
                break;
            default:
                throw new AssertionError("Not supported model " + state.getModel());
        }

        // Leaving power on: the three arrow drawables are stopped, and both arrow views are made
        // transparent again.
        this.stopPowerOnAnimations();
        imageView = this.powerOnAnimTop;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimTop");
        }

        imageView.setAlpha(0.0F);
        imageView = this.powerOnAnimSide;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimSide");
        }

        imageView.setAlpha(0.0F);
        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }

        toolbar.setTitle(resources.getTextModelName());
        imageView = this.readerImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        imageView.setImageResource(resources.getImage());
        imageView = this.readerImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        imageView.setContentDescription(this.getString(resources.getTextModelName()));
        imageView = this.readerImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        imageView.post((Runnable)(new Runnable() {
            @Override
            public final void run() {
                PairSetupFragment.this.startPostponedEnterTransition();
            }
        }));
        Scene scene = this.scenePairMode;
        if (scene == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scenePairMode");
        }

        scene.setEnterAction((Runnable)(new Runnable() {
            @Override
            public final void run() {
                Scene powerOnScene = PairSetupFragment.this.scenePowerOn;
                if (powerOnScene == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scenePowerOn");
                }

                // scenePowerOn's root is the same sceneContainer as scenePairMode's, so this finds
                // the description view in the pair-mode layout that was just inflated.
                TextView descriptionView = (TextView)powerOnScene.getSceneRoot().findViewById(R.id.pairing_pair_setup_scene_description);
                String descriptionText;
                // MiuraContactless reuses the Miura pair-mode text, while DatecsV1 has its own.
                // The text is parsed as HTML in compact mode.
                switch (state.getModel()) {
                    case Miura:
                        descriptionText = PairSetupFragment.this.getString(R.string.pairing_pair_mode_miura_description);
                        break;
                    case MiuraContactless:
                        descriptionText = PairSetupFragment.this.getString(R.string.pairing_pair_mode_miura_description);
                        break;
                    case DatecsV1:
                        descriptionText = PairSetupFragment.this.getString(R.string.pairing_pair_mode_datecs_v1_description);
                        break;
                    default:
                        throw new AssertionError("Not supported model " + state.getModel());
                }

                String description = descriptionText;
                descriptionView.setText(HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_COMPACT));
                Scene pairModeScene = PairSetupFragment.this.scenePairMode;
                if (pairModeScene == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scenePairMode");
                }

                View nextButton = pairModeScene.getSceneRoot().findViewById(R.id.pairing_pair_setup_scene_next_button);
                ((Button)nextButton).setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        PairSetupFragment.this.getViewModel().intent((ReadersSettingsViewModel.ViewIntent)ReadersSettingsViewModel.ViewIntent.Continue.INSTANCE);
                    }
                }));
            }
        }));
        ViewGroup container = this.sceneContainer;
        if (container == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sceneContainer");
        }

        // Slide only when coming from the power on scene; otherwise switch without the slide transition
        scene = Scene.getCurrentScene(container);
        Scene otherScene = this.scenePowerOn;
        if (otherScene == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scenePowerOn");
        }

        // From power on, it slides with pairModeTransition. Already on pair mode, it re-enters
        // with no animation so the enter action refreshes the text. Otherwise TransitionManager.go
        // applies its default transition.
        if (Intrinsics.areEqual(scene, otherScene)) {
            otherScene = this.scenePairMode;
            if (otherScene == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scenePairMode");
            }

            Transition transition = this.pairModeTransition;
            if (transition == null) {
                Intrinsics.throwUninitializedPropertyAccessException("pairModeTransition");
            }

            TransitionManager.go(otherScene, transition);
        } else {
            otherScene = this.scenePairMode;
            if (otherScene == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scenePairMode");
            }

            if (Intrinsics.areEqual(scene, otherScene)) {
                otherScene = this.scenePairMode;
                if (otherScene == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scenePairMode");
                }

                TransitionManager.go(otherScene, (Transition)null);
            } else {
                otherScene = this.scenePairMode;
                if (otherScene == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scenePairMode");
                }

                TransitionManager.go(otherScene);
            }
        }
    }

    /**
     * DatecsV1 pair mode: the overlay shows the pulsing glow drawable and the icon shows the
     * DatecsV1 Bluetooth image. Both then fade in after a delay of animationDuration, over
     * animationDuration.
     */
    private final void onDatecsV1PairMode(long animationDuration) {
        ImageView imageView = this.readerImageOverlay;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageOverlay");
        }

        imageView.setImageDrawable((Drawable)this.glowAnimation);
        imageView = this.readerImageBluetoothIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageBluetoothIcon");
        }

        imageView.setImageResource(R.drawable.pairing_bluetooth_datecs_v1);
        AnimatedVectorDrawableCompat animation = this.glowAnimation;
        if (animation != null) {
            // The XOR with true is a plain negation, so the glow starts only if it is not already
            // running, and a repeated state does not restart it.
            AnimatedVectorDrawableCompat it = animation.isRunning() ^ true ? animation : null;
            if (it != null) {
                it.start();
            }
        }

        imageView = this.readerImageBluetoothIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageBluetoothIcon");
        }

        // A ViewPropertyAnimator starts on its own on the next frame, so no start call is needed.
        imageView.animate().alpha(1.0F).setStartDelay(animationDuration).setDuration(animationDuration);
        imageView = this.readerImageOverlay;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageOverlay");
        }

        imageView.animate().alpha(1.0F).setStartDelay(animationDuration).setDuration(animationDuration);
    }

    /**
     * Miura pair mode: the overlay shows the highlighted-check image, animated by the blink
     * animator, and the Bluetooth icon fades in.
     */
    private final void onMiuraPairMode(long animationDuration) {
        ImageView imageView = this.readerImageOverlay;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageOverlay");
        }

        imageView.setImageResource(R.drawable.card_reader_miura_m6_highlighted_check);
        imageView = this.readerImageBluetoothIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageBluetoothIcon");
        }

        imageView.setImageResource(R.drawable.pairing_bluetooth_m06);
        Animator animation = this.blinkAnimation;
        if (animation != null) {
            ImageView overlay = this.readerImageOverlay;
            if (overlay == null) {
                Intrinsics.throwUninitializedPropertyAccessException("readerImageOverlay");
            }

            // The blink animator is aimed at the overlay so that it animates the highlighted-check
            // image just set.
            animation.setTarget(overlay);
        }

        animation = this.blinkAnimation;
        if (animation != null) {
            // isStarted is used rather than isRunning, so an animator still inside its start delay
            // counts as started and is not started again.
            Animator it = animation.isStarted() ^ true ? animation : null;
            if (it != null) {
                it.start();
            }
        }

        imageView = this.readerImageBluetoothIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageBluetoothIcon");
        }

        // Only the icon gets the alpha fade here; the overlay is left to the blink animator
        // targeted at it.
        imageView.animate().alpha(1.0F).setStartDelay(animationDuration).setDuration(animationDuration);
    }

    /**
     * Same steps as onMiuraPairMode, but with the contactless model's highlighted-check and
     * Bluetooth images.
     */
    private final void onMiuraContactlessPairMode(long animationDuration) {
        ImageView imageView = this.readerImageOverlay;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageOverlay");
        }

        imageView.setImageResource(R.drawable.card_reader_miura_m10_highlighted_check);
        imageView = this.readerImageBluetoothIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageBluetoothIcon");
        }

        imageView.setImageResource(R.drawable.pairing_bluetooth_m10);
        Animator animation = this.blinkAnimation;
        if (animation != null) {
            ImageView overlay = this.readerImageOverlay;
            if (overlay == null) {
                Intrinsics.throwUninitializedPropertyAccessException("readerImageOverlay");
            }

            animation.setTarget(overlay);
        }

        animation = this.blinkAnimation;
        if (animation != null) {
            Animator it = animation.isStarted() ^ true ? animation : null;
            if (it != null) {
                it.start();
            }
        }

        imageView = this.readerImageBluetoothIcon;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImageBluetoothIcon");
        }

        imageView.animate().alpha(1.0F).setStartDelay(animationDuration).setDuration(animationDuration);
    }

    /**
     * DatecsV1 power on: the arrow plays on the top animation view. It starts only if not already
     * running, then the view fades in after animationDuration, over animationDuration.
     */
    private final void onDatecsV1PowerOn(long animationDuration) {
        ImageView imageView = this.powerOnAnimTop;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimTop");
        }

        imageView.setImageDrawable((Drawable)this.datecsV1ArrowAnimation);
        AnimatedVectorDrawableCompat animation = this.datecsV1ArrowAnimation;
        if (animation != null) {
            AnimatedVectorDrawableCompat it = animation.isRunning() ^ true ? animation : null;
            if (it != null) {
                it.start();
            }
        }

        imageView = this.powerOnAnimTop;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimTop");
        }

        imageView.animate().alpha(1.0F).setStartDelay(animationDuration).setDuration(animationDuration);
    }

    /**
     * Miura power on: the arrow plays on the side animation view instead of the top one, with the
     * same start-once rule and delayed fade.
     */
    private final void onMiuraPowerOn(long animationDuration) {
        ImageView imageView = this.powerOnAnimSide;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimSide");
        }

        imageView.setImageDrawable((Drawable)this.m06ArrowAnimation);
        AnimatedVectorDrawableCompat animation = this.m06ArrowAnimation;
        if (animation != null) {
            AnimatedVectorDrawableCompat it = animation.isRunning() ^ true ? animation : null;
            if (it != null) {
                it.start();
            }
        }

        imageView = this.powerOnAnimSide;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimSide");
        }

        imageView.animate().alpha(1.0F).setStartDelay(animationDuration).setDuration(animationDuration);
    }

    /**
     * MiuraContactless power on: like DatecsV1, it uses the top animation view, but with its own
     * arrow drawable.
     */
    private final void onMiuraContactlessPowerOn(long animationDuration) {
        ImageView imageView = this.powerOnAnimTop;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimTop");
        }

        imageView.setImageDrawable((Drawable)this.m10ArrowAnimation);
        AnimatedVectorDrawableCompat animation = this.m10ArrowAnimation;
        if (animation != null) {
            AnimatedVectorDrawableCompat it = animation.isRunning() ^ true ? animation : null;
            if (it != null) {
                it.start();
            }
        }

        imageView = this.powerOnAnimTop;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimTop");
        }

        imageView.animate().alpha(1.0F).setStartDelay(animationDuration).setDuration(animationDuration);
    }

    /**
     * Reading the lazy creates the view model on the first call. That first read needs the
     * fragment attached to an activity, because the store comes from requireActivity.
     */
    private final CardReadersViewModel getViewModel() {
        Lazy lazy = this.viewModelLazy;
        KProperty property = delegatedProperties[0];
        return (CardReadersViewModel)lazy.getValue();
    }

    public PairSetupFragment() {
        // The activity is looked up only when the lazy is first read, not during construction,
        // when no activity is attached yet.
        Function0 activityProvider = (Function0)(new Function0() {
            public final FragmentActivity getActivity() {
                return PairSetupFragment.this.requireActivity();
            }

            @Override
            public Object invoke() {
                return this.getActivity();
            }
        });
        // The store comes from the activity, so the view model is shared through the activity's
        // store and outlives this fragment. A null factory producer makes createViewModelLazy use
        // the fragment's default factory.
        this.viewModelLazy = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(CardReadersViewModel.class), (Function0)(new ViewModelStoreProvider(activityProvider)), (Function0)null);
        // Sends the two instruction states to their handlers; any other state is ignored here.
        this.observer = (Observer)(new Observer() {
            public final void handleState(ReadersSettingsViewModel.State s) {
                if (s instanceof ReadersSettingsViewModel.State.ShowPowerOnInstructions) {
                    PairSetupFragment.this.onShowPowerOnInstructions((ReadersSettingsViewModel.State.ShowPowerOnInstructions)s);
                } else if (s instanceof ReadersSettingsViewModel.State.ShowPairingModeInstructions) {
                    PairSetupFragment.this.onShowPairModeInstructions((ReadersSettingsViewModel.State.ShowPairingModeInstructions)s);
                }

            }

            @Override
            public void onChanged(Object value) {
                this.handleState((ReadersSettingsViewModel.State)value);
            }
        });
    }

    static {
        // Describes the getViewModel delegate as a Kotlin property reference; it is stored in
        // delegatedProperties.
        KProperty[] properties = new KProperty[]{(KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PairSetupFragment.class), "viewModel", "getViewModel()Lcom/zalsavel/payments/android/ui/readers/CardReadersViewModel;"))};
        delegatedProperties = properties;
    }

    public static final class Companion {
        /**
         * The fragment is created with no arguments; everything it shows comes from the view
         * model's state.
         */
        public final Fragment newInstance() {
            return (Fragment)(new PairSetupFragment());
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
