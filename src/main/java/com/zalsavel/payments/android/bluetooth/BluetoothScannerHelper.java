/*
 * Builds scanners from settings and takes in found devices, with signal strength, and scan-stop
 * notices.
 */
package com.zalsavel.payments.android.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothScannerHelper {
    BluetoothScanner newScanner(ScannerSettings settings);

    void onDeviceFound(BluetoothDevice device, short rssi);

    void onScanStopped();
}
