/*
 * Shows the failure screen of a payment: when the shared payment view model reports a Failed
 * state, it fills a title and a message from the failure reason and then lets the postponed enter
 * transition run. For a below-minimum reason, the formatted minimum amount is put into the
 * message. The dismiss button finishes the hosting activity, and the nested Factory creates new
 * instances as a Kotlin Function0.
 */
package com.zalsavel.payments.android.ui.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.payment.TransactionFailureReason;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.util.FormatterKt;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

/**
 * A fragment that represents a payment failed ui.
 */
public final class PaymentFailedFragment extends PaymentFragment {

    public static final Factory Factory = new Factory();

    private TextView errorTitle;
    private TextView errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the enter transition until onFailed fills in the texts, with a one-second cap
        // after which the framework starts it anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_fragment_failed, container, false);
    }

    @Override
    public void onViewCreated(View containerView, Bundle savedInstanceState) {
        super.onViewCreated(containerView, savedInstanceState);

        // These are assigned after the base class has registered its observer, and onFailed writes
        // to them, so they must be set before any Failed state is delivered.
        errorTitle = containerView.findViewById(R.id.payment_failure_title);
        errorMessage = containerView.findViewById(R.id.payment_failure_sub_title);
        final Button dismiss = containerView.findViewById(R.id.payment_failure_dismiss);
        dismiss.setOnClickListener(view -> requireActivity().finish());
    }

    @Override
    protected void onFailed(PaymentViewModel.State.Failed stateFailed) {
        final TransactionFailureReason reason = stateFailed.getReason();
        final String description;

        if (reason instanceof TransactionFailureReason.BellowMinimum) {
            final TransactionFailureReason.BellowMinimum bellowMinimum = (TransactionFailureReason.BellowMinimum) reason;
            final CharSequence minimum = FormatterKt.formatCurrency(
                    bellowMinimum.getCurrency(),
                    bellowMinimum.getMinAmount());
            // The description holds a "%@" placeholder for the formatted minimum amount
            description = reason.getDescription().replace("%@", minimum.toString());
        } else {
            description = reason.getDescription();
        }

        errorTitle.setText(reason.getTitle());
        errorMessage.setText(description);

        // Runs only after both texts are set, so the screen enters with its final content rather
        // than with empty labels.
        startPostponedEnterTransition();
    }

    public static final class Factory implements Function0<PaymentFailedFragment> {
        private Factory() {}

        @Override
        public PaymentFailedFragment invoke() {
            return new PaymentFailedFragment();
        }
    }
}
