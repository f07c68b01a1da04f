/*
 * Produces the payment configuration request body as a string; Companion.create returns the JSON
 * implementation built from app and platform info.
 */
package com.zalsavel.payments.android.payment.configuration;

import com.zalsavel.android.commons.util.PlatformInfo;
import com.zalsavel.payments.android.core.AppInfo;

public interface PaymentConfigurationRequest {
    Companion Companion = PaymentConfigurationRequest.Companion.INSTANCE;

    String build();

    final class Companion {
        private Companion() {
        }

        static final Companion INSTANCE = new Companion();

        /**
         * Each call builds a new request whose contents are fixed at creation.
         */
        public final PaymentConfigurationRequest create(AppInfo appInfo,
                                                        PlatformInfo platformInfo) {
            return new PaymentConfigurationRequestImpl(appInfo, platformInfo);
        }
    }
}
