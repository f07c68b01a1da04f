package com.zalsavel.payments.android.peripherals.barcode;

import com.zalsavel.payments.android.analytics.Analytics;

public interface BarcodeScannerAnalyticsReporter {
    // The field shares its name with the nested class, so the singleton is reached through a qualified name
    public static final Companion Companion = BarcodeScannerAnalyticsReporter.Companion.$$INSTANCE;

    public static final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Every event this reporter sends carries the given scanner ID.
         */
        public final BarcodeScannerAnalyticsReporter create(String id, Analytics analytics) {
            return (BarcodeScannerAnalyticsReporter) new BarcodeScannerAnalyticsReporterImpl(id, analytics);
        }
    }

    /**
     * previousState and newState are two consecutive states of the same scanner.
     */
    void report(BarcodeScanner.State previousState, BarcodeScanner.State newState);
}
