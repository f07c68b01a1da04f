/*
 * Zero-argument Kotlin function used as the lazy initializer for the scanner log. Invoking it asks
 * the Bluetooth log for the entry named "Scanner".
 */
package com.zalsavel.payments.android.bluetooth;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ScannerLogProvider extends Lambda implements Function0 {

    static final ScannerLogProvider instance = new ScannerLogProvider();

    private Log createScannerLog() {
        Log.Companion test = Log.Companion;

        return BluetoothKt.getBluetooth(test).get("Scanner");
    }

    @Override
    public Object invoke() {
        return createScannerLog();
    }

    ScannerLogProvider() {
        // Arity 0, matching Function0.
        super(0);
    }

}
