/*
 * Answers Bluetooth queries through the platform's default adapter, which is fetched again on each
 * call rather than kept.
 */
package com.zalsavel.android.commons.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public final class BluetoothInfoImpl implements BluetoothInfo {
    @Override
    public boolean isEnabled() {
        // A null adapter means the device has no Bluetooth support, so enabled reports false
        // instead of failing.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public BluetoothDevice device(String address) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, no device is returned; an address the adapter rejects as invalid makes
        // getRemoteDevice throw.
        return bluetoothAdapter != null ? bluetoothAdapter.getRemoteDevice(address) : null;
    }
}
