/*
 * Creates the scanner log once, on first access, through ScannerLogProvider. Kotlin's default lazy
 * is synchronized, so all callers share that one instance.
 */
package com.zalsavel.payments.android.bluetooth;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ScannerKt {

    private static final Lazy bluetoothScanner = LazyKt.lazy(ScannerLogProvider.instance);

    @SuppressWarnings("unchecked")
    public static final Log getBluetoothScanner(Log.Companion companion) {
        return (Log) bluetoothScanner.getValue();
    }

}
