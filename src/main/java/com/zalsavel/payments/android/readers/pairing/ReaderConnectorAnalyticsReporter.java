/*
 * Declares a reporter that receives each pair of old and current ReaderSettings states. Its
 * companion builds the implementation from the connector id turned into a string, the analytics
 * service, and a mapper from reader model to identifier.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.readers.core.ReaderCapabilities;
import com.zalsavel.payments.android.readers.core.ReaderModel;

import java.util.UUID;

import kotlin.jvm.functions.Function1;

public interface ReaderConnectorAnalyticsReporter {

    Companion Companion = new Companion();

    void report(ReaderSettings.State old, ReaderSettings.State current);

    public static final class Companion {

        private Companion() {

        }

        public final ReaderConnectorAnalyticsReporter invoke(
                UUID connectorId,
                Analytics analytics) {
            // The mapper captures these fixed capability flags, so every model identifier the
            // reporter derives uses the same capabilities.
            ReaderCapabilities capabilities =
                    new ReaderCapabilities(true, true, true, false);
            Function1<ReaderModel, String> identifierFor = new ModelIdentifierMapper(capabilities);
            return new ReaderConnectorAnalyticsReporterImpl(
                    connectorId.toString(),
                    identifierFor,
                    analytics);
        }
    }

}
