/*
 * Holds one device and its lock, and passes both with the requested UUID to a new
 * ClassicCharacteristicImpl on every create call. Nothing is cached, so asking twice for one UUID
 * gives two separate objects.
 */
package com.zalsavel.payments.android.bluetooth.classic;

import android.bluetooth.BluetoothDevice;

import com.zalsavel.payments.android.bluetooth.ConnectionLock;

import java.util.UUID;

/**
 * Builds the RFCOMM characteristics of one device, all sharing the device's connection lock.
 */
public final class CharacteristicsFactoryImpl implements CharacteristicsFactory {
    private final BluetoothDevice device;
    private final ConnectionLock connectionLock;

    public CharacteristicsFactoryImpl(BluetoothDevice device, ConnectionLock connectionLock) {
        this.device = device;
        this.connectionLock = connectionLock;
    }

    @Override
    public ClassicCharacteristic create(UUID uuid) {
        return new ClassicCharacteristicImpl(device, uuid, connectionLock);
    }
}
