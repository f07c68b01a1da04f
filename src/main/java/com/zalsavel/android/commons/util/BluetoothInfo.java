/*
 * Abstracts Bluetooth queries: whether the radio is on, and looking up a device by address.
 */
package com.zalsavel.android.commons.util;

import android.bluetooth.BluetoothDevice;

public interface BluetoothInfo {
    boolean isEnabled();
    BluetoothDevice device(String address);
}
