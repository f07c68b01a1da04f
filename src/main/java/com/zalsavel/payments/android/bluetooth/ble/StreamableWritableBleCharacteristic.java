/*
 * A streamable characteristic that can also be written. Reads and notifications are handled by the
 * parent, which receives the enableNotifications flag. Writes go through one shared DataWriter
 * from BuffersFactory, which calls writeValue to send each slice with GattConnection.writeData.
 * newWriter wraps that shared writer in a CharacteristicWriter limited by mtu and adds one
 * connection usage, which StreamableReleaseUsageCallback releases. Errors, write completion and
 * close go to the writer before the parent.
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

public final class StreamableWritableBleCharacteristic extends StreamableBleCharacteristic implements WritableCharacteristic, BleCharacteristic {
    private final GattConnection gatt;
    private final DataWriter writer;
    private final BluetoothGattCharacteristic characteristic;
    /**
     * Passed unchanged to every CharacteristicWriter created by newWriter.
     */
    private final int mtu;

    /**
     * Sends the range start to end of the chunk as a single GATT write and always returns false.
     * For example, with a 30-byte chunk, slice 0–20 is type 1 and slice 20–30 is type 2, because
     * only the last slice reaches getSize.
     */
    private final boolean writeValue(DataWriter dataWriter, DataChunk dataChunk, int start, int end) {
        // Last chunk is written with response (2), earlier chunks without (1)
        this.gatt.writeData(this.characteristic, dataChunk.copyOfRange(start, end), end == dataChunk.getSize() ? 2 : 1);
        return false;
    }

    public StreamableWritableBleCharacteristic(GattConnection gattConnection, BluetoothGattCharacteristic bluetoothGattCharacteristic, BuffersFactory buffersFactory, boolean enableNotifications, int mtu) {
        super(gattConnection, bluetoothGattCharacteristic, buffersFactory, enableNotifications);
        this.gatt = gattConnection;
        this.characteristic = bluetoothGattCharacteristic;
        this.mtu = mtu;
        // Exposes the private writeValue as a Function4 for the shared writer. invoke unboxes
        // start and end from Number and boxes the Boolean result.
        final class StreamableWriteValueFunction extends FunctionReference implements Function4 {
            @Override
            public final Object invoke(Object dataWriter, Object dataChunk, Object start, Object end) {
                return Boolean.valueOf(writeChunk((DataWriter) dataWriter, (DataChunk) dataChunk, ((Number) start).intValue(), ((Number) end).intValue()));
            }

            StreamableWriteValueFunction(StreamableWritableBleCharacteristic streamableWritableBleCharacteristic) {
                super(4, streamableWritableBleCharacteristic);
            }

            @Override
            public final String getName() {
                return "writeValue";
            }

            @Override
            public final KDeclarationContainer getOwner() {
                return Reflection.getOrCreateKotlinClass(StreamableWritableBleCharacteristic.class);
            }

            @Override
            public final String getSignature() {
                return "writeValue(Lcom/zalsavel/payments/android/bluetooth/DataWriter;Lcom/zalsavel/payments/android/core/DataChunk;II)Z";
            }

            public final boolean writeChunk(DataWriter dataWriter, DataChunk dataChunk, int start, int end) {
                return ((StreamableWritableBleCharacteristic) this.receiver).writeValue(dataWriter, dataChunk, start, end);
            }
        }
        // Built after gatt and characteristic are assigned, because each slice the writer sends
        // runs writeValue, which reads both fields.
        this.writer = buffersFactory.sharedWriter(new StreamableWriteValueFunction(this));
    }

    // Default-argument bridge: mtu defaults to 20 when bit 16 of the mask is set
    public StreamableWritableBleCharacteristic(GattConnection gattConnection, BluetoothGattCharacteristic bluetoothGattCharacteristic, BuffersFactory buffersFactory, boolean enableNotifications, int mtu, int mask, DefaultConstructorMarker marker) {
        // Only bit 16 of the mask matters here. For example, mask 16 forces an mtu of 20, and mask
        // 0 keeps the mtu passed in.
        this(gattConnection, bluetoothGattCharacteristic, buffersFactory, enableNotifications, (mask & 16) != 0 ? 20 : mtu);
    }

    @Override
    public void deliverError(Throwable error) {
        // The writer learns of the error before the parent's read and notify side does.
        this.writer.error(error);
        super.deliverError(error);
    }

    @Override
    public void deliverWriteFinished() {
        // Only the writer is told. The parent gets no write-finished call.
        this.writer.verify();
    }

    @Override
    public void close() throws IOException {
        // The writer is closed before the parent's close runs.
        this.writer.close();
        super.close();
    }

    @Override
    public CharacteristicValueWriter newWriter() {
        CharacteristicWriter characteristicWriter = new CharacteristicWriter(this.writer, this.mtu, new StreamableReleaseUsageCallback(this.gatt));
        // Adds one usage per writer handed out. It is balanced only when that writer invokes its
        // StreamableReleaseUsageCallback.
        this.gatt.addUsage();
        return characteristicWriter;
    }
}
