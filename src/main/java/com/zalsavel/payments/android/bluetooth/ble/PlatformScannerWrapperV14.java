/*
 * Starts and stops a BLE scan through the legacy LeScanCallback interface.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;

public interface PlatformScannerWrapperV14 {
    void stop(BluetoothAdapter.LeScanCallback leScanCallback);

    boolean start(BluetoothAdapter.LeScanCallback leScanCallback);
}
