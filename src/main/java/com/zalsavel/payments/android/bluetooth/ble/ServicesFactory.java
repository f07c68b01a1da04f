/*
 * Builds a BleService from a platform GATT service, using the given CharacteristicsFactory.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothGattService;

public interface ServicesFactory {
    BleService create(BluetoothGattService bluetoothGattService, CharacteristicsFactory characteristicsFactory);
}
