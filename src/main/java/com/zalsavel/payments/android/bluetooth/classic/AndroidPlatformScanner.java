/*
 * Starts and cancels classic Bluetooth discovery on the default adapter. When the device has no
 * adapter, start reports false and stop does nothing.
 */
package com.zalsavel.payments.android.bluetooth.classic;

import android.bluetooth.BluetoothAdapter;

final class AndroidPlatformScanner implements PlatformScannerWrapper {

    public AndroidPlatformScanner() {}

    @Override
    public boolean start() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        return defaultAdapter != null ? defaultAdapter.startDiscovery() : false;
    }

    @Override
    public void stop() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            defaultAdapter.cancelDiscovery();
        }
    }
}
