/*
 * Declares a chainable builder for a finalize request body, with the same reference, localId and
 * identifier setters as the abort builder but no reason. build returns the request as a String.
 * Instances come only from FACTORY.create, which hands app, platform and location data to
 * FinalizeRequestJson.
 */
package com.zalsavel.payments.android.payment.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.payment.TransactionReference;

import java.util.UUID;

public interface FinalizeRequest {

    @NonNull
    FinalizeRequest reference(@NonNull TransactionReference reference);

    @NonNull
    FinalizeRequest localId(@NonNull UUID localId);

    @NonNull
    FinalizeRequest identifier(@Nullable String identifier);

    @NonNull
    String build();

    final class Companion {

        @NonNull
        static final Companion INSTANCE = new Companion();

        @NonNull
        public final FinalizeRequest create(
                @NonNull AppInfo appInfo,
                @NonNull PlatformInfo platformInfo,
                @NonNull LocationData locationData
        ) {
            // The builder type returned to callers is the interface; FinalizeRequestJson holds the
            // state.
            return (FinalizeRequest) new FinalizeRequestJson(appInfo, platformInfo, locationData);
        }

        private Companion() {
        }

    }

    @NonNull
    FinalizeRequest.Companion FACTORY = FinalizeRequest.Companion.INSTANCE;
}
