/*
 * Declares a chainable builder for a signature request body that carries the transaction
 * reference, local id, reader identifier, the captured Signature and an optional protocol state.
 * build returns the request as a String. FACTORY.create supplies SignatureRequestJson built from
 * app, platform and location data.
 */
package com.zalsavel.payments.android.payment.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.payment.Signature;
import com.zalsavel.payments.android.payment.TransactionReference;

import java.util.UUID;

public interface SignatureRequest {

    @NonNull
    SignatureRequest reference(@NonNull TransactionReference reference);

    @NonNull
    SignatureRequest localId(@NonNull UUID localId);

    @NonNull
    SignatureRequest identifier(@Nullable String identifier);

    /**
     * Unlike identifier and protocolState, the signature must not be null.
     */
    @NonNull
    SignatureRequest signature(@NonNull Signature signature);

    @NonNull
    SignatureRequest protocolState(@Nullable String protocolState);

    @NonNull
    String build();

    final class Companion {

        @NonNull
        static final Companion INSTANCE = new Companion();

        @NonNull
        public final SignatureRequest create(
                @NonNull AppInfo appInfo,
                @NonNull PlatformInfo platformInfo,
                @NonNull LocationData locationData
        ) {
            // The concrete builder is SignatureRequestJson, returned as the interface type.
            return (SignatureRequest) new SignatureRequestJson(appInfo, platformInfo, locationData);
        }

        private Companion() {
        }

    }

    /**
     * Single shared factory, so callers write SignatureRequest.FACTORY.create(...).
     */
    @NonNull
    SignatureRequest.Companion FACTORY = SignatureRequest.Companion.INSTANCE;
}
