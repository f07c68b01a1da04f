/*
 * Declares the chainable builder for a transaction request body, the widest of these builders. It
 * covers the reference, local id and identifier, the amount, currency and gratuity, installments
 * with their card brand, a context id, lists of raw byte arrays for descriptors and responses, a
 * protocol state and swipe data. build returns the request as a String. FACTORY.create supplies
 * TransactionRequestJson.
 */
package com.zalsavel.payments.android.payment.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.payment.CardType;
import com.zalsavel.payments.android.payment.TransactionReference;

import java.util.Currency;
import java.util.List;
import java.util.UUID;

public interface TransactionRequest {

    @NonNull
    TransactionRequest reference(@NonNull TransactionReference reference);

    @NonNull
    TransactionRequest localId(@NonNull UUID localId);

    @NonNull
    TransactionRequest identifier(@Nullable String identifier);

    @NonNull
    TransactionRequest amount(long amount);

    @NonNull
    TransactionRequest currency(@NonNull Currency currency);

    @NonNull
    TransactionRequest gratuityAmount(long gratuityAmount);

    /**
     * The installment count and the card brand are set in one call, so a count cannot be given
     * without a brand.
     */
    @NonNull
    TransactionRequest installments(int installments, @NonNull CardType brand);

    @NonNull
    TransactionRequest context(@Nullable String contextId);

    /**
     * Both list setters take null, as do context, identifier, protocolState and swipeData. amount,
     * currency and gratuityAmount take only primitive or non-null values.
     */
    @NonNull
    TransactionRequest descriptors(@Nullable List<byte[]> descriptors);

    @NonNull
    TransactionRequest responses(@Nullable List<byte[]> responses);

    @NonNull
    TransactionRequest protocolState(@Nullable String protocolState);

    @NonNull
    TransactionRequest swipeData(@Nullable byte[] swipeData);

    @NonNull
    String build();

    final class Companion {

        @NonNull
        static final Companion INSTANCE = new Companion();

        @NonNull
        public final TransactionRequest create(
                @NonNull AppInfo appInfo,
                @NonNull PlatformInfo platformInfo,
                @NonNull LocationData locationData
        ) {
            // The concrete builder is TransactionRequestJson, created from the same app, platform
            // and location data as the other request types.
            return (TransactionRequest) new TransactionRequestJson(appInfo, platformInfo, locationData);
        }

        private Companion() {
        }

    }

    @NonNull
    TransactionRequest.Companion FACTORY = TransactionRequest.Companion.INSTANCE;
}
