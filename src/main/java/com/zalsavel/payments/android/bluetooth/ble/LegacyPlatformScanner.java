/*
 * Starts and stops low-energy scans through the default adapter's callback API. Start reports
 * false when the device has no Bluetooth adapter.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;

final class LegacyPlatformScanner implements PlatformScannerWrapperV14 {
    @Override
    public boolean start(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        return defaultAdapter != null ? defaultAdapter.startLeScan(callback) : false;
    }

    @Override
    public void stop(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(callback);
    }
}
