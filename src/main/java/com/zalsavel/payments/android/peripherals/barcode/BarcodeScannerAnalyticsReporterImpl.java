/*
 * Turns scanner state changes into analytics events. report sends one Gdp event, tagged with this
 * scanner's ID and a fixed SDK version string, only when a change enters BarcodeScanned from
 * another state.
 */
package com.zalsavel.payments.android.peripherals.barcode;

import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.analytics.Gdp;

import org.json.JSONObject;

public final class BarcodeScannerAnalyticsReporterImpl implements BarcodeScannerAnalyticsReporter {
    private final Analytics analytics;
    private final String id;

    public BarcodeScannerAnalyticsReporterImpl(String id, Analytics analytics) {
        this.id = id;
        this.analytics = analytics;
    }

    @Override
    public void report(BarcodeScanner.State previousState, BarcodeScanner.State newState) {
        try {
            // Only the edge into BarcodeScanned counts. A change from BarcodeScanned to
            // BarcodeScanned sends nothing, and neither does leaving BarcodeScanned.
            if (!(previousState instanceof BarcodeScanner.State.BarcodeScanned) && (newState instanceof BarcodeScanner.State.BarcodeScanned)) {
                JSONObject payload = new JSONObject();
                payload.put("scannerId", this.id);
                payload.put("sdkVersion", "1.8.9");
                this.analytics.dispatch(new Gdp.Event("Peripherals", "BarcodeScanner", "Background", "Scanned", payload));
            }
        } catch (Throwable throwable) {
            // Any failure reaches the caller unwrapped and undeclared, including the checked
            // JSONException that put declares.
            throw rethrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
