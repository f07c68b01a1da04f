/*
 * Interface that reports a card reader state change as an old and new state pair, with a companion
 * that wraps an Analytics instance in the default implementation.
 */
package com.zalsavel.payments.android.readers.update;

import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.readers.CardReaderState;

public interface ReaderUpdateAnalyticsReporter {

    Companion Companion = new Companion();

    void report(CardReaderState old, CardReaderState newState);

    final class Companion {

        private Companion() {}

        public final ReaderUpdateAnalyticsReporter invoke(Analytics analytics) {
            return new ReaderUpdateAnalyticsReporterImpl(analytics);
        }
    }
}
