package com.zalsavel.payments.android.analytics;

/**
 * Sends the timing events (Herd) to the "herd" collector.
 */
final class HerdAnalyticsClient extends CollectorClient {
    static final String TAG = "herd";

    private HerdAnalyticsClient(boolean debug) {
        super(debug);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    static final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public AnalyticsClient create(boolean debug) {
            return new HerdAnalyticsClient(debug);
        }
    }

    static final Companion companion = Companion.INSTANCE;
}
