/*
 * Shows the connect-card-reader step of the payment flow. Its back button sends a Cancel intent
 * through viewIntent, and its connect button opens the card readers activity. The enter transition
 * is held back on creation and released when a ConnectReader state arrives. The screen therefore
 * animates in with that state, or after one second at the latest.
 */
package com.zalsavel.payments.android.ui.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.ui.R;
import com.zalsavel.payments.android.ui.readers.CardReadersActivity;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Payment view that asks the user to connect a card reader.
 */
public final class ConnectReaderFragment extends PaymentFragment {

    /**
     * Shared factory instance; each invocation returns a new fragment.
     */
    public static final Factory Factory = new Factory(null);

    public static final class Factory implements Function0<ConnectReaderFragment> {

        private Factory() {
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }

        public ConnectReaderFragment invoke() {
            return new ConnectReaderFragment();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the enter transition until onConnectReader calls startPostponedEnterTransition;
        // the one-second timeout starts it anyway if that state never comes.
        postponeEnterTransition(1, TimeUnit.SECONDS);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.payment_fragment_connect_card_reader, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                viewIntent(PaymentViewModel.ViewIntent.Cancel.INSTANCE);
            }
        });
        view.findViewById(R.id.payment_connect_card_reader_button).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                // Launched with plain startActivity, with no result callback, so this fragment
                // gets nothing back directly when that activity closes.
                Intent intent = CardReadersActivity.Companion.newIntent(requireContext(), true);
                startActivity(intent);
            }
        });
    }

    protected void onConnectReader(PaymentViewModel.State.ConnectReader state) {
        startPostponedEnterTransition();
    }
}
