/*
 * Each create call builds a new BleServiceImpl from the platform service and the characteristic
 * factory it is given.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothGattService;

/**
 * Wraps each discovered GATT service in a BleServiceImpl.
 */
final class ServicesFactoryImpl implements ServicesFactory {
    @Override
    public BleService create(BluetoothGattService bluetoothGattService, CharacteristicsFactory characteristicsFactory) {
        return new BleServiceImpl(bluetoothGattService, characteristicsFactory);
    }
}
