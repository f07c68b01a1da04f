/*
 * A characteristic that can be both read and written. Reads come from the parent class. Writes go
 * through one shared DataWriter that BuffersFactory builds around a reference to writeValue, so
 * every write slice ends up in GattConnection.writeData. newWriter creates a CharacteristicWriter
 * over that shared writer and marks the connection as in use. ReleaseUsageCallback lets the writer
 * release that usage. Errors, write completion and close are passed to the writer first and then,
 * except for write completion, to the parent.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zalsavel.payments.android.bluetooth.BuffersFactory;
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.bluetooth.DataWriter;
import com.zalsavel.payments.android.bluetooth.WritableCharacteristic;
import com.zalsavel.payments.android.core.DataChunk;

import java.io.IOException;

import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

public final class ReadableWritableBleCharacteristic extends ReadableBleCharacteristic implements WritableCharacteristic {
    private final GattConnection gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final DataWriter writer;
    /**
     * Passed unchanged to every CharacteristicWriter created by newWriter.
     */
    private final int mtu;

    public ReadableWritableBleCharacteristic(GattConnection gattConnection, BluetoothGattCharacteristic bluetoothGattCharacteristic, BuffersFactory buffersFactory, int mtu) {
        super(gattConnection, bluetoothGattCharacteristic, buffersFactory);
        this.gatt = gattConnection;
        this.characteristic = bluetoothGattCharacteristic;
        this.mtu = mtu;
        // Exposes the private writeValue as a Function4 the shared writer can call. invoke unboxes
        // start and end from Number and boxes the Boolean result.
        final class WriteValueFunction extends FunctionReference implements Function4 {
            @Override
            public final Object invoke(Object dataWriter, Object dataChunk, Object start, Object end) {
                return Boolean.valueOf(writeChunk((DataWriter) dataWriter, (DataChunk) dataChunk, ((Number) start).intValue(), ((Number) end).intValue()));
            }

            WriteValueFunction(ReadableWritableBleCharacteristic readableWritableBleCharacteristic) {
                super(4, readableWritableBleCharacteristic);
            }

            @Override
            public final String getName() {
                return "writeValue";
            }

            @Override
            public final KDeclarationContainer getOwner() {
                return Reflection.getOrCreateKotlinClass(ReadableWritableBleCharacteristic.class);
            }

            @Override
            public final String getSignature() {
                return "writeValue(Lcom/zalsavel/payments/android/bluetooth/DataWriter;Lcom/zalsavel/payments/android/core/DataChunk;II)Z";
            }

            public final boolean writeChunk(DataWriter dataWriter, DataChunk dataChunk, int start, int end) {
                return ((ReadableWritableBleCharacteristic) this.receiver).writeValue(dataWriter, dataChunk, start, end);
            }
        }
        // Built last, after gatt and characteristic are assigned, because every slice the writer
        // emits is sent through writeValue, which reads both fields.
        this.writer = buffersFactory.sharedWriter(new WriteValueFunction(this));
    }

    // Default-argument bridge: mtu defaults to 20 when bit 8 of the mask is set
    public ReadableWritableBleCharacteristic(GattConnection gattConnection, BluetoothGattCharacteristic bluetoothGattCharacteristic, BuffersFactory buffersFactory, int mtu, int mask, DefaultConstructorMarker marker) {
        // Only bit 8 of the mask matters here. For example, mask 8 with mtu 0 gives 20, while mask
        // 0 keeps the given mtu.
        this(gattConnection, bluetoothGattCharacteristic, buffersFactory, (mask & 8) != 0 ? 20 : mtu);
    }

    @Override
    public CharacteristicValueWriter newWriter() {
        // Every writer handed out adds one usage. Its ReleaseUsageCallback is what lets that usage
        // be released later through GattConnection.releaseUsage.
        CharacteristicWriter characteristicWriter = new CharacteristicWriter(this.writer, this.mtu, new ReleaseUsageCallback(this.gatt));
        this.gatt.addUsage();
        return characteristicWriter;
    }

    @Override
    public void deliverError(Throwable error) {
        // The writer is notified before the parent, so an error reaches the write side as well as
        // the read side.
        this.writer.error(error);
        super.deliverError(error);
    }

    @Override
    public void deliverWriteFinished() {
        // Only the writer is told that the write finished. The parent class gets no call here.
        this.writer.verify();
    }

    @Override
    public void close() throws IOException {
        // The writer is closed before the parent's close runs.
        this.writer.close();
        super.close();
    }

    /**
     * Sends the range start to end of the chunk as one GATT write. For example, a 50-byte chunk
     * split into 0–20, 20–40 and 40–50 sends the first two as type 1 and the last as type 2,
     * because only that slice ends at getSize. It always returns false.
     */
    private final boolean writeValue(DataWriter dataWriter, DataChunk dataChunk, int start, int end) {
        // Last chunk is written with response (2), earlier chunks without (1)
        this.gatt.writeData(this.characteristic, dataChunk.copyOfRange(start, end), end == dataChunk.getSize() ? 2 : 1);
        return false;
    }
}
