/*
 * Wraps a request frame held in a byte-array slice. The third byte gives the data size, and the
 * last byte is a XOR checksum that isValid checks. write sends the slice unchanged to a
 * characteristic writer as one DataChunk, and toString shows it as hex.
 */
package com.zalsavel.payments.android.readers.vendors.miura.command;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.core.BuffersKt;
import com.zalsavel.payments.android.core.DataChunk;
import com.zalsavel.payments.android.readers.ByteArrayExtensionsKt;

import java.io.IOException;

final class RawRequestContainer implements RequestContainer {
    private final byte[] data;
    private final int offset;
    private final int length;
    private final int dataSize;

    @Override
    public int getDataSize() {
        return dataSize;
    }

    @Override
    public boolean isValid() {
        // The checksum covers every byte from offset up to the last one, header included: the
        // slice 01 00 01 AA AA is valid because 01^00^01^AA is AA.
        return ByteArrayExtensionsKt.calculateXorChecksum(data, offset, length - 1) == data[offset + length - 1];
    }

    public RawRequestContainer(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        // This is one unsigned byte at offset + 2, so dataSize is 0..255. The constructor does not
        // check length against it.
        dataSize = (this.data[this.offset + 2] & 0xFF);
    }

    @Override
    public void write(CharacteristicValueWriter writer) throws IOException {
        writer.write(DataChunk.Companion.wrap(data, offset, length));
    }

    @Override
    public String toString() {
        return "0x" + BuffersKt.toHexString(data, offset, length);
    }
}
