/*
 * Receives decoded Bluetooth broadcasts: found devices with optional name and signal strength,
 * scan end, bond and link changes, service discovery and adapter power transitions.
 */
package com.zalsavel.payments.android.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothBroadcastsCallbacks {
    void onDeviceFound(BluetoothDevice device, String name, Short rssi);

    void onScanFinished();

    void onBondStateChanged(String address, int bondState);

    void onLinkStateChanged(String address, int state);

    void onServicesDiscovered(String address);

    void onBluetoothTurningOn();

    void onBluetoothTurningOff();
}
