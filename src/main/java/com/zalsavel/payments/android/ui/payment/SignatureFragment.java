/*
 * Inflates the signature layout, then onViewCreated wires the pad, the clear and confirm buttons
 * and the card line to each other and to the view model. onRequireSignature writes into cardView,
 * which onViewCreated assigns, so the view must be created before that state is shown. The Factory
 * builds fresh instances for callers that take a Function0 producer.
 */
package com.zalsavel.payments.android.ui.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.models.view.SignatureView;
import com.zalsavel.payments.android.ui.R;

import kotlin.jvm.functions.Function0;

/**
 * Screen where the customer signs for the payment. Confirm is enabled once something is drawn and
 * hands the signature to the view model for upload.
 */
public final class SignatureFragment extends PaymentFragment {
    private TextView cardView;

    public static final Factory Factory = new Factory();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_fragment_signature, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cardView = view.findViewById(R.id.payment_signature_card);
        final SignatureView signatureView = view.findViewById(R.id.payment_signature_view);
        final Button confirm = view.findViewById(R.id.payment_signature_confirm);
        // Confirm is enabled only while the pad reports content, so an empty signature can't be
        // sent.
        signatureView.setOnContentChangedListener((SignatureView.OnContentChangedListener) isEmpty -> confirm.setEnabled(!isEmpty));
        view.findViewById(R.id.payment_signature_clear).setOnClickListener(v -> signatureView.clear());
        confirm.setOnClickListener(v -> {
            // Disabled before sending so that a second tap can't upload the signature twice; in
            // this file only the pad's content listener turns it back on.
            confirm.setEnabled(false);
            viewIntent(new PaymentViewModel.ViewIntent.UploadSignature(signatureView.getSignature()));
        });
    }

    @Override
    protected void onRequireSignature(PaymentViewModel.State.RequireSignature state) {
        String holder = state.getCardInfo().getCardHolderName();
        String digits = state.getCardInfo().getCardLastDigits();
        // Each part is dropped when null: a holder "HOLDER" with digits "1234" gives "HOLDER ••••
        // 1234", no holder gives "•••• 1234", and both null leave the line empty.
        cardView.setText((holder != null ? holder + " " : "") + (digits != null ? "•••• " + digits : ""));
    }

    /**
     * The private constructor makes the static Factory field its only instance; each invoke
     * returns a new fragment.
     */
    public static final class Factory implements Function0<SignatureFragment> {
        private Factory() {
        }

        @Override
        public SignatureFragment invoke() {
            return new SignatureFragment();
        }
    }
}
