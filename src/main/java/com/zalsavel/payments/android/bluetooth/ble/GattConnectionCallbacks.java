package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Interface for callbacks of internal Bluetooth gatt callback implementation.
 */
public interface GattConnectionCallbacks {

    /**
     * @see android.bluetooth.BluetoothGattCallback#onConnectionStateChange
     */
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    /**
     * @see android.bluetooth.BluetoothGattCallback#onServicesDiscovered
     */
    void onServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * @see android.bluetooth.BluetoothGattCallback#onDescriptorWrite
     */
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * @see android.bluetooth.BluetoothGattCallback#onCharacteristicWrite
     */
    void onCharacteristicWrite(int status, BluetoothGattService service, UUID characteristic, byte[] value);

    /**
     * @see android.bluetooth.BluetoothGattCallback#onCharacteristicRead
     */
    void onCharacteristicRead(int status, BluetoothGattService service, UUID characteristic, byte[] value);

    /**
     * @see android.bluetooth.BluetoothGattCallback#onCharacteristicChanged
     */
    void onCharacteristicChanged(BluetoothGattService service, UUID characteristic, byte[] value);

}
