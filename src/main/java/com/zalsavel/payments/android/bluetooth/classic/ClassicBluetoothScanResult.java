/*
 * Adapts a discovered classic Bluetooth device and its signal strength to the common ScanResult
 * shape. Name, address and class are copied from the device once, in the constructor, so later
 * changes on the device are not reflected. No advertising fields are filled: manufacturer data is
 * a new empty SparseArray and the service list is empty.
 */
package com.zalsavel.payments.android.bluetooth.classic;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import com.zalsavel.payments.android.bluetooth.ScanResult;

import java.util.List;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

public final class ClassicBluetoothScanResult implements ScanResult {
    private final short rssi;
    private final String name;
    private final String address;
    private final BluetoothClass bluetoothClass;
    private final SparseArray<byte[]> manufacturerData;
    private final List<UUID> services;

    public ClassicBluetoothScanResult(BluetoothDevice device, short rssi) {
        this.rssi = rssi;
        // BluetoothDevice.getName can return null, so name may be null.
        name = device.getName();
        address = device.getAddress();
        bluetoothClass = device.getBluetoothClass();
        manufacturerData = new SparseArray<>();
        services = CollectionsKt.emptyList();
    }

    @Override
    public short getRssi() {
        return rssi;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public BluetoothClass getBluetoothClass() {
        return bluetoothClass;
    }

    @Override
    public SparseArray<byte[]> getManufacturerData() {
        return manufacturerData;
    }

    @Override
    public List<UUID> getServices() {
        return services;
    }
}
