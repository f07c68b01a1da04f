/*
 * Shows the screen that asks the user to switch on a card reader, with a picture of the reader and
 * an animated arrow chosen by reader model. onCreate postpones the enter transition for up to one
 * second. When the enter transition is an androidx Transition, onCreate also hooks its end so that
 * it sets enterTransitionEnded and starts whatever arrow drawable exists at that moment. Each
 * ReaderIsSwitchedOff state fills the views found in onViewCreated, swaps in a new arrow drawable
 * and releases the postponed transition. The two paths share the animation field and the
 * enterTransitionEnded flag, so the arrow starts only once both the transition has ended and a
 * drawable exists, in whichever order these happen.
 */
package com.zalsavel.payments.android.ui.payment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.readers.core.resources.ReaderResourcesKt;
import com.zalsavel.payments.android.ui.R;

import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

public final class PowerOnReaderFragment extends PaymentFragment {
    private ImageView readerImage;
    private View readerBackground;

    private ImageView powerOnAnimationTop;
    private ImageView powerOnAnimationSide;

    /**
     * Shared creator of new instances; the Factory constructor ignores the null marker.
     */
    public static final Factory Factory = new Factory(null);
    /**
     * Arrow drawable currently shown. It is replaced on each ReaderIsSwitchedOff state and started
     * either by the transition listener or by onReaderIsSwitchedOff.
     */
    private AnimatedVectorDrawableCompat animation;
    /**
     * Set by the enter-transition listener and never reset here; while it is false,
     * onReaderIsSwitchedOff leaves starting the arrow to the listener.
     */
    private boolean enterTransitionEnded;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getEnterTransition returns an Object, and anything that is not an androidx Transition,
        // including null, becomes null here. In that case no listener is added and
        // enterTransitionEnded stays false.
        Object sharedElementEnterTransition = getEnterTransition();
        if (!(sharedElementEnterTransition instanceof Transition)) {
            sharedElementEnterTransition = null;
        }
        Transition sharedElementEnterTransition1 = (Transition)sharedElementEnterTransition;
        if (sharedElementEnterTransition1 != null) {
            // Start the arrow animation once the enter transition has finished
            sharedElementEnterTransition1.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    PowerOnReaderFragment.this.enterTransitionEnded = true;
                    AnimatedVectorDrawableCompat animation = PowerOnReaderFragment.this.animation;
                    if (animation != null) {
                        animation.start();
                    }

                }
            });
        }

        // Holds the enter transition until onReaderIsSwitchedOff calls
        // startPostponedEnterTransition, or for at most one second if no such state arrives.
        this.postponeEnterTransition(1L, TimeUnit.SECONDS);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These view fields are set only here, so a state callback that ran before onViewCreated
        // would hit the uninitialized-property checks below and throw.
        this.readerImage = view.findViewById(R.id.payment_power_on_reader_image);
        this.readerBackground = view.findViewById(R.id.payment_power_on_reader_background);
        this.powerOnAnimationTop = view.findViewById(R.id.payment_power_on_animation_top);
        this.powerOnAnimationSide = view.findViewById(R.id.payment_power_on_animation_side);

        View backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                PowerOnReaderFragment.this.viewIntent((PaymentViewModel.ViewIntent)PaymentViewModel.ViewIntent.Cancel.INSTANCE);
            }
        });
    }

    @Override
    protected void onReaderIsSwitchedOff(PaymentViewModel.State.ReaderIsSwitchedOff state) {

        ImageView readerImage = this.readerImage;
        if (readerImage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("readerImage");
        }

        // The reader picture is looked up from both the model and the colour in the state's card
        // reader info.
        readerImage.setImageResource(ReaderResourcesKt.toReaderResources(state.getCardReaderInfo().getModel(), state.getCardReaderInfo().getColor()).getImage());
        int animation;
        // Picks the arrow animation resource by model; for example, DatecsV2 maps to
        // anim_datecs_v2_power_on_arrow. DatecsTouchV1 throws IllegalStateException because that
        // reader must not reach this screen, and any other model throws
        // NoWhenBranchMatchedException.
        switch (state.getCardReaderInfo().getModel()) {
            case MiuraContactless:
                animation = R.drawable.anim_miura_m10_power_on_arrow;
                break;
            case Miura:
                animation = R.drawable.anim_miura_m6_power_on_arrow;
                break;
            case DatecsV2:
                animation = R.drawable.anim_datecs_v2_power_on_arrow;
                break;
            case DatecsV1:
                animation = R.drawable.anim_datecs_v1_power_on_arrow;
                break;
            case DatecsTouchV1:
                throw new IllegalStateException("Internal reader should not be navigated to power on flow".toString());
            default:
                throw new NoWhenBranchMatchedException();
        }
        // The old drawable is stopped before the field is overwritten, because afterwards nothing
        // here still refers to it.
        AnimatedVectorDrawableCompat animation2 = this.animation;
        if (animation2 != null) {
            animation2.stop();
        }

        // The new drawable is started here only if the enter transition has already ended;
        // otherwise starting it is left to the transition listener.
        this.animation = AnimatedVectorDrawableCompat.create(this.requireContext(), animation);
        // The Miura reader shows the arrow on its side, the others on top
        switch (state.getCardReaderInfo().getModel()) {
            // Trace for Miura: the top view is made INVISIBLE (it keeps its layout space), and the
            // side view is shown and given the new drawable. MiuraContactless and both Datecs
            // models take the default branch and use the top view instead.
            case Miura: {
                ImageView animationView = this.powerOnAnimationTop;
                if (animationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimationTop");
                }

                animationView.setVisibility(View.INVISIBLE);
                animationView = this.powerOnAnimationSide;
                if (animationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimationSide");
                }

                animationView.setVisibility(View.VISIBLE);
                animationView = this.powerOnAnimationSide;
                if (animationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimationSide");
                }

                animationView.setImageDrawable((Drawable)this.animation);
                break;
            }
            default: {
                ImageView animationView = this.powerOnAnimationSide;
                if (animationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimationSide");
                }

                animationView.setVisibility(View.INVISIBLE);
                animationView = this.powerOnAnimationTop;
                if (animationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimationTop");
                }

                animationView.setVisibility(View.VISIBLE);
                animationView = this.powerOnAnimationTop;
                if (animationView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("powerOnAnimationTop");
                }

                animationView.setImageDrawable((Drawable)this.animation);
            }
        }

        // AnimatedVectorDrawableCompat.create can return null when the resource cannot be loaded,
        // hence the null check next to the flag.
        if (this.enterTransitionEnded && this.animation != null) {
            this.animation.start();
        }

        // Releases the transition postponed in onCreate, now that the reader image and the arrow
        // are in place.
        this.startPostponedEnterTransition();

    }

    /**
     * Clears any animation callbacks on the current arrow drawable, then stops it, while the field
     * keeps its value. It does nothing while no drawable has been created.
     */
    private final void onNotReaderIsSwitchedOff() {
        AnimatedVectorDrawableCompat currentAnimation = this.animation;
        if (currentAnimation != null) {
            currentAnimation.clearAnimationCallbacks();
        }

        currentAnimation = this.animation;
        if (currentAnimation != null) {
            currentAnimation.stop();
        }

    }

    public int currentReaderBackground() {
        return 2;
    }

    /**
     * Kotlin Function0 that builds a fresh PowerOnReaderFragment on every invoke.
     */
    public static final class Factory implements Function0<PowerOnReaderFragment> {
        public PowerOnReaderFragment invoke() {
            return new PowerOnReaderFragment();
        }

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.payment_fragment_power_on, container, false);
    }
}
