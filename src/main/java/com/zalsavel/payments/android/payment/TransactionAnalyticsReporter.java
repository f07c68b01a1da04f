/*
 * Reports transaction state changes to analytics, one old and new state pair per report call. The
 * Companion acts as a factory function: each time it is invoked with an Analytics instance, it
 * returns a new TransactionAnalyticsReporterImpl.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.analytics.Analytics;

import kotlin.jvm.functions.Function1;

public interface TransactionAnalyticsReporter {
    public static final Companion Companion = TransactionAnalyticsReporter.Companion.$$INSTANCE;

    public static final class Companion implements Function1<Analytics, TransactionAnalyticsReporter> {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }

        @Override
        public TransactionAnalyticsReporter invoke(Analytics analytics) {
            return new TransactionAnalyticsReporterImpl(analytics);
        }
    }

    void report(Transaction.State oldState, Transaction.State newState);
}
