/*
 * Forwards each platform GATT callback to GattConnectionCallbacks by posting it to one Handler.
 * The callbacks therefore run on that handler's thread, in the order the platform delivered them.
 * Connection, discovery and descriptor callbacks pass their arguments through unchanged.
 * Characteristic callbacks pass the service, UUID and value instead of the characteristic object.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import java.util.UUID;

/**
 * Moves the platform's GATT callbacks onto the connection's handler. A characteristic's service,
 * UUID and value are taken at callback time, since the platform reuses the characteristic object.
 */
final class GattCallbackWrapper extends BluetoothGattCallback {
    /**
     * The thread on which every GattConnectionCallbacks method runs.
     */
    private final Handler handler;
    private final GattConnectionCallbacks callbacks;

    GattCallbackWrapper(Handler handler, GattConnectionCallbacks callbacks) {
        this.handler = handler;
        this.callbacks = callbacks;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Posted like every other callback, so a state change cannot overtake a read or
        // notification queued before it.
        handler.post(() -> callbacks.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        handler.post(() -> callbacks.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        handler.post(() -> callbacks.onDescriptorWrite(gatt, descriptor, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothGattService service = characteristic.getService();
        UUID uuid = characteristic.getUuid();
        // Cloned before posting, so the queued message holds bytes that a later platform callback
        // cannot overwrite while it waits.
        byte[] value = copy(characteristic.getValue());
        handler.post(() -> callbacks.onCharacteristicWrite(status, service, uuid, value));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothGattService service = characteristic.getService();
        UUID uuid = characteristic.getUuid();
        byte[] value = copy(characteristic.getValue());
        handler.post(() -> callbacks.onCharacteristicRead(status, service, uuid, value));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = characteristic.getService();
        UUID uuid = characteristic.getUuid();
        byte[] value = copy(characteristic.getValue());
        handler.post(() -> callbacks.onCharacteristicChanged(service, uuid, value));
    }

    /**
     * A null value stays null rather than becoming an empty array, so callbacks can tell "no
     * value" from "zero bytes".
     */
    private static byte[] copy(byte[] value) {
        return value != null ? value.clone() : null;
    }
}
