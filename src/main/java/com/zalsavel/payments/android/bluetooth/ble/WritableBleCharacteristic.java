/*
 * Adapts a writable GATT characteristic to the writer interface. Every writer shares one data
 * writer, whose chunks go to writeValue, which sends each part to the connection. Write errors and
 * write completions reported by the connection are passed to that shared writer. Incoming values
 * are not expected and raise an AssertionError.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalsavel.payments.android.bluetooth.BuffersFactory;
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.bluetooth.DataWriter;
import com.zalsavel.payments.android.bluetooth.WritableCharacteristic;
import com.zalsavel.payments.android.core.DataChunk;

import java.io.IOException;
import java.util.UUID;

/**
 * Wraps a [BluetoothGattCharacteristic] that values can be written to. Every writer handed out
 * holds a usage of the GATT connection until it is closed.
 */
public final class WritableBleCharacteristic implements WritableCharacteristic, BleCharacteristic {
    private final GattConnection gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final int mtu;
    private final UUID uuid;
    private final DataWriter writer;

    public WritableBleCharacteristic(GattConnection gatt, BluetoothGattCharacteristic characteristic,
            BuffersFactory buffersFactory, int mtu) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.mtu = mtu;
        this.uuid = characteristic.getUuid();
        // The shared writer calls writeValue for each part of a chunk, and every writer from
        // newWriter feeds into this same instance.
        this.writer = buffersFactory.sharedWriter(this::writeValue);
    }

    public WritableBleCharacteristic(GattConnection gatt, BluetoothGattCharacteristic characteristic,
            BuffersFactory buffersFactory) {
        // Uses an mtu of 20 when none is given.
        this(gatt, characteristic, buffersFactory, 20);
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public CharacteristicValueWriter newWriter() {
        CharacteristicWriter cwi = new CharacteristicWriter(writer, mtu, new ReleaseUsageAction(gatt));

        // The usage is added after the writer is built. The writer's close runs
        // ReleaseUsageAction, so each writer accounts for one usage until it is closed.
        gatt.addUsage();
        return cwi;
    }

    @Override
    public void deliverValue(byte[] data) {
        throw new AssertionError("Should never be called");
    }

    @Override
    public void deliverError(Throwable throwable) {
        writer.error(throwable);
    }

    @Override
    public void deliverWriteFinished() {
        writer.verify();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    private boolean writeValue(DataWriter dataWriter, DataChunk buffer, int offset, int length) {
        // For a 50-byte chunk, a call with length 50 uses the default write type, and a call with
        // length 20 uses no-response.
        int size = buffer.getSize();

        // The last part of the buffer is written with a response, all others without
        int writeType = length == size
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;

        gatt.writeData(characteristic, buffer.copyOfRange(offset, length), writeType);

        return false;
    }
}
