/*
 * A zero-argument function that builds the log tagged "BarcodeScanner"; its shared instance
 * initializes BarcodeScannerKt's lazy log.
 */
package com.zalsavel.payments.android.peripherals.barcode;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LogProvider extends Lambda implements Function0 {
    public static final LogProvider INSTANCE = new LogProvider();

    LogProvider() {
        super(0);
    }

    public final Log invoke() {
        return Log.Companion.get("BarcodeScanner");
    }
}
