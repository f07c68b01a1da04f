/*
 * Builds the BleCharacteristic class that matches each access pattern: streamable with or without
 * writes, readable-writable, writable or readable. Every characteristic it makes shares the GATT
 * connection and buffers factory passed to the constructor.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalsavel.payments.android.bluetooth.BuffersFactory;

public final class CharacteristicsFactoryImpl implements CharacteristicsFactory {

    private final GattConnection gatt;
    private final BuffersFactory factory;

    @Override
    public BleCharacteristic createStreamableWritable(BluetoothGattCharacteristic characteristic, boolean notificationsEnabled, int readBufferSize) {
        return new StreamableWritableBleCharacteristic(gatt, characteristic, factory, notificationsEnabled, 0, 16, null);
    }

    @Override
    public BleCharacteristic createStreamable(BluetoothGattCharacteristic characteristic, boolean notificationsEnabled) {
        // notificationsEnabled is passed through unchanged for streamable characteristics.
        return new StreamableBleCharacteristic(gatt, characteristic, factory, notificationsEnabled);
    }

    @Override
    public BleCharacteristic createReadableWriteable(BluetoothGattCharacteristic characteristic, int chunkSize) {
        // chunkSize is forwarded as given to the readable-writable and writable variants.
        return new ReadableWritableBleCharacteristic(gatt, characteristic, factory, chunkSize);
    }

    @Override
    public BleCharacteristic createWritable(BluetoothGattCharacteristic characteristic, int chunkSize) {
        return new WritableBleCharacteristic(gatt, characteristic, factory, chunkSize);
    }

    @Override
    public BleCharacteristic createReadable(BluetoothGattCharacteristic characteristic) {
        return new ReadableBleCharacteristic(gatt, characteristic, factory);
    }

    /**
     * Both fields are final, so one factory serves one connection; characteristics for another
     * connection need another factory.
     */
    public CharacteristicsFactoryImpl(GattConnection gatt, BuffersFactory factory) {
        this.gatt = gatt;
        this.factory = factory;
    }

}
