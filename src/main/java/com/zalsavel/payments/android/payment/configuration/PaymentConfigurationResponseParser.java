/*
 * Turns a raw configuration response string into a PaymentConfigurationResponse, reporting
 * unreadable input as IOException.
 */
package com.zalsavel.payments.android.payment.configuration;

import java.io.IOException;

public interface PaymentConfigurationResponseParser {
    Companion Companion = PaymentConfigurationResponseParser.Companion.INSTANCE;

    PaymentConfigurationResponse parse(String response) throws IOException;

    final class Companion {
        private Companion() {
        }

        static final Companion INSTANCE = new Companion();

        /**
         * Each call returns a new parser instance.
         */
        public final PaymentConfigurationResponseParser create() {
            return new PaymentConfigurationResponseParserImpl();
        }
    }
}
