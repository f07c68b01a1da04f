package com.zalsavel.payments.android.bluetooth;

import android.bluetooth.BluetoothClass;
import android.util.SparseArray;

import java.util.List;
import java.util.UUID;

/**
 * A device seen by a scan, classic or low energy.
 */
public interface ScanResult {
    String getName();

    String getAddress();

    short getRssi();

    BluetoothClass getBluetoothClass();

    SparseArray<byte[]> getManufacturerData();

    List<UUID> getServices();
}
