/*
 * Starts a BLE scan with a filter, settings and callback, and stops it for the same callback.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

public interface PlatformScannerWrapperV21 {
    void stop(ScanCallback scanCallback);

    boolean start(ScanFilter scanFilter, ScanSettings scanSettings, ScanCallback scanCallback);
}
