/*
 * Forwards chunks to a shared data writer, split by the given mtu, until it is closed. Closing
 * detaches the writer, so later writes are dropped silently, and runs the close callback exactly
 * once even when close is called concurrently.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.bluetooth.DataWriter;
import com.zalsavel.payments.android.core.DataChunk;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

final class CharacteristicWriter implements CharacteristicValueWriter {
    private DataWriter writer;
    private final int mtu;
    private final Function0<Unit> onClose;
    private final AtomicBoolean closed;

    CharacteristicWriter(DataWriter dataWriter, int mtu, Function0<Unit> onClose) {
        this.writer = dataWriter;
        this.mtu = mtu;
        this.onClose = onClose;
        this.closed = new AtomicBoolean(false);
    }

    @Override
    public void write(DataChunk buffer) {
        // The field is read once, so a close that nulls it during this call cannot cause a null
        // dereference here.
        DataWriter current = writer;
        if (current != null) {
            current.write(buffer, mtu);
        }
    }

    @Override
    public void close() {
        // Only the first close detaches the writer and runs the callback
        if (closed.compareAndSet(false, true)) {
            writer = null;
            onClose.invoke();
        }
    }
}
