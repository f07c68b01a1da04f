/*
 * Declares a chainable builder for an abort request body, where each setter returns the builder
 * and build returns the finished request as a String. Instances come only through FACTORY.create,
 * which passes app, platform and location data to AbortRequestImpl.
 */
package com.zalsavel.payments.android.payment.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;
import com.zalsavel.payments.android.payment.TransactionReference;

import java.util.UUID;

public interface AbortRequest {

    @NonNull
    AbortRequest reference(@NonNull TransactionReference reference);

    @NonNull
    AbortRequest localId(@NonNull UUID localId);

    @NonNull
    AbortRequest identifier(@Nullable String identifier);

    @NonNull
    AbortRequest reason(@Nullable String reason);

    @NonNull
    String build();

    final class Companion {

        @NonNull
        static final Companion INSTANCE = new Companion();

        @NonNull
        public final AbortRequest create(
                @NonNull AppInfo appInfo,
                @NonNull PlatformInfo platformInfo,
                @NonNull LocationData locationData
        ) {
            return (AbortRequest) new AbortRequestImpl(appInfo, platformInfo, locationData);
        }

        private Companion() {
        }

    }

    /**
     * Exposes the single Companion instance, so callers write AbortRequest.FACTORY.create(...)
     * even though Companion's constructor is private.
     */
    @NonNull
    AbortRequest.Companion FACTORY = AbortRequest.Companion.INSTANCE;
}
