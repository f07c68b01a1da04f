package com.zalsavel.payments.android.analytics;

/**
 * Sends the screen and action events (Gdp) to the "gdp" collector.
 */
final class GdpAnalyticsClient extends CollectorClient {
    static final String TAG = "gdp";

    private GdpAnalyticsClient(boolean debug) {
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
            return new GdpAnalyticsClient(debug);
        }
    }

    static final Companion companion = Companion.INSTANCE;
}
