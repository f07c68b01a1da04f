/*
 * Shows the PIN entry screen. Each PinEntrance state from the shared payment view model sets the
 * amount, the optional installment line, the bypass hint and a row of six dots showing how many
 * digits have been entered. The first state only releases the postponed enter transition. Later
 * states also animate the newest dot, and when the count goes past four, the extra dots are
 * revealed with a bounds and fade transition. The cancel button sends a Cancel intent through the
 * base class.
 */
package com.zalsavel.payments.android.ui.payment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.util.FormatterKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Triple;

public final class PinFragment extends PaymentFragment {

    public static final Factory Factory = new Factory();

    private TextView viewAmount;
    private TextView installmentsOptionView;
    private TextView pinByPass;
    private ViewGroup pinBullets;
    private ImageView[] pinDots;

    private AnimatedVectorDrawableCompat pinBulletFillAnimation;
    private AnimatedVectorDrawableCompat pinBulletAppearAnimation;
    /**
     * True from onCreate until the first PinEntrance state is rendered; while it is set, dot
     * animations are skipped so the first frame shows the plain drawables.
     */
    private boolean isAnimationPostpned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postponeEnterTransition(1, TimeUnit.SECONDS);
        isAnimationPostpned = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_fragment_pin, container, false);
    }

    @Override
    public void onViewCreated(View containerView, Bundle savedInstanceState) {
        super.onViewCreated(containerView, savedInstanceState);

        viewAmount = containerView.findViewById(R.id.payment_pin_amount);
        installmentsOptionView = containerView.findViewById(R.id.payment_pin_installment_option);

        pinByPass = containerView.findViewById(R.id.payment_pin_bypass_text);
        // The bypass text is parsed as HTML so its markup becomes styled spans.
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(Html.fromHtml(getString(R.string.pin_bypass_supported)));
        pinByPass.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

        pinBullets = containerView.findViewById(R.id.payment_pin_bullets);

        // Order matters: index i is the dot for digit i+1, which onPinEntrance relies on when
        // filling and animating dots.
        pinDots = new ImageView[]{
                containerView.findViewById(R.id.payment_pin_entry_dot_1),
                containerView.findViewById(R.id.payment_pin_entry_dot_2),
                containerView.findViewById(R.id.payment_pin_entry_dot_3),
                containerView.findViewById(R.id.payment_pin_entry_dot_4),
                containerView.findViewById(R.id.payment_pin_entry_dot_5),
                containerView.findViewById(R.id.payment_pin_entry_dot_6)
        };

        // Both animated drawables are created once per view and reused for whichever dot was
        // entered last; create may return null, which is checked before start.
        pinBulletFillAnimation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_pin_bullet_fill_in_animation);
        pinBulletAppearAnimation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_pin_bullet_appear_and_fill_in_animation);

        final Button pinCancel = containerView.findViewById(R.id.payment_pin_entry_cancel);
        pinCancel.setOnClickListener(view -> viewIntent(PaymentViewModel.ViewIntent.Cancel.INSTANCE));
    }

    @Override
    protected void onPinEntrance(PaymentViewModel.State.PinEntrance state) {
        viewAmount.setText(FormatterKt.formatCurrency(state.getInfo().getCurrency(), state.getInfo().getAmount()));

        String installments = formatInstallments(state.getInfo());
        if (installments != null) {
            installmentsOptionView.setText(installments);
            installmentsOptionView.setVisibility(View.VISIBLE);
        } else {
            installmentsOptionView.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the hint's space, so the layout does not shift when
        // bypass becomes available.
        pinByPass.setVisibility(state.getCanSkipPinEntrance() ? View.VISIBLE : View.INVISIBLE);

        // The first four dots are always shown, the rest only once their digit is entered
        final List<Triple<ImageView, Integer, Boolean>> dotsViewModel = new ArrayList<>(pinDots.length);
        for (int index = 0; index < pinDots.length; index++) {
            final int pinIcon = index < state.getDigits() ? R.drawable.payment_pin_bullet_filled : R.drawable.payment_pin_bullet_empty;
            // Example with 2 digits: dots 1 and 2 are filled, dots 1 to 4 are visible, and dots 5
            // and 6 are gone; with 5 digits the first five are filled and visible and only dot 6
            // is gone.
            boolean visible = index < 4 || index < state.getDigits();
            dotsViewModel.add(new Triple<>(pinDots[index], pinIcon, visible));
        }

        // The transition must begin before the visibility changes below so it captures the old and
        // new layout of the dots; it runs only for counts above four, where extra dots appear.
        if (!isAnimationPostpned && state.getDigits() > 4) {
            final TransitionSet transitionSet = new TransitionSet();

            transitionSet.addTransition(new ChangeBounds());
            transitionSet.addTransition(new Fade());
            transitionSet.setDuration((long) getResources().getInteger(R.integer.payment_pin_bullets_animation_duration));

            for (Iterator iterator = kotlin.collections.ArraysKt.asIterable(pinDots).iterator(); iterator.hasNext();) {
                transitionSet.addTarget((View) iterator.next());
            }

            TransitionManager.beginDelayedTransition(pinBullets, transitionSet);
        }

        for (Triple<ImageView, Integer, Boolean> dotModel : dotsViewModel) {
            final ImageView dot = dotModel.getFirst();
            final int pinIcon = dotModel.getSecond();
            final boolean visible = dotModel.getThird();

            dot.setImageDrawable(VectorDrawableCompat.create(getResources(), pinIcon, null));
            dot.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // On the first state the digit animation is skipped, even if digits have already been
        // entered.
        if (isAnimationPostpned) {
            startPostponedEnterTransition();
            isAnimationPostpned = false;

        } else {
            // Animates only the dot of the newest digit, replacing the static drawable just set; a
            // count of zero or above six has no such dot and skips this. Example: 3 digits
            // animates pinDots[2] with the fill animation, and 5 digits animates pinDots[4] with
            // the appear-and-fill animation.
            if (state.getDigits() > 0 && state.getDigits() <= pinDots.length) {

                final AnimatedVectorDrawableCompat animation = state.getDigits() < 5
                                                               ? pinBulletFillAnimation
                                                               : pinBulletAppearAnimation;

                pinDots[state.getDigits() - 1].setImageDrawable((Drawable) animation);

                if (animation != null) {
                    animation.start();
                }
            }
        }
    }

    public static final class Factory implements kotlin.jvm.functions.Function0<PinFragment> {
        private Factory() {}

        @Override
        public PinFragment invoke() {
            return new PinFragment();
        }
    }
}
