/*
 * Shows an animated prompt to take the card out of the reader. onCreate postpones the enter
 * transition for up to one second, and onViewCreated keeps the icon view. Each WaitingCardRemoval
 * state starts the animation on that view and then releases the transition.
 */
package com.zalsavel.payments.android.ui.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.util.RepeatableAnimatedVectorDrawable;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class RemoveCardFragment extends PaymentFragment {
    private ImageView iconView;

    public static final Factory Factory = new Factory(null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.postponeEnterTransition(1, TimeUnit.SECONDS);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_fragment_remove_card, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.iconView = (ImageView)view.findViewById(R.id.payment_remove_card_icon);
    }

    @Override
    protected void onWaitingCardRemoval(PaymentViewModel.State.WaitingCardRemoval state) {
        ImageView iconView = this.iconView;
        if (iconView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("iconView");
        }

        // A new RepeatableAnimatedVectorDrawable is made for the icon view on every
        // WaitingCardRemoval state and is kept in no field, so nothing in this class stops it
        // later.
        RepeatableAnimatedVectorDrawable drawable = new RepeatableAnimatedVectorDrawable(iconView, R.drawable.payment_remove_card_animation);
        drawable.start();
        // Called after the animation has started, ending the postponement set in onCreate.
        this.startPostponedEnterTransition();
    }

    /**
     * Creates a new RemoveCardFragment on each invoke.
     */
    public static final class Factory implements Function0<RemoveCardFragment> {
        public RemoveCardFragment invoke() {
            return new RemoveCardFragment();
        }

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

    }
}
