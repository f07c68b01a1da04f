/*
 * Declares a chainable builder for a refund request body, set with a card payment UUID and an
 * amount and turned into a String by build. Unlike the other request builders, it takes no
 * transaction reference or local id. FACTORY.create supplies RefundRequestJson.
 */
package com.zalsavel.payments.android.payment.network;

import androidx.annotation.NonNull;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationData;

public interface RefundRequest {

    @NonNull
    RefundRequest cardPaymentUuid(@NonNull String cardPaymentUuid);

    @NonNull
    RefundRequest amount(long amount);

    @NonNull
    String build();

    final class Companion {

        @NonNull
        static final Companion INSTANCE = new Companion();

        @NonNull
        public final RefundRequest create(
                @NonNull AppInfo appInfo,
                @NonNull PlatformInfo platformInfo,
                @NonNull LocationData locationData
        ) {
            // The same app, platform and location inputs as the other request factories.
            return (RefundRequest) new RefundRequestJson(appInfo, platformInfo, locationData);
        }

        private Companion() {
        }

    }

    @NonNull
    RefundRequest.Companion FACTORY = RefundRequest.Companion.INSTANCE;
}
