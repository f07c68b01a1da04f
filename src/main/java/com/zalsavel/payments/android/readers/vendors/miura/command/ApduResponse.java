/*
 * Wraps a byte-array slice as a response whose last two bytes are status words. The constructor
 * reads those bytes and marks the response failed unless they are 0x90 0x00. tlvReader parses only
 * the bytes before them. packToBackendCommand frames the whole slice with a four-byte header and a
 * trailing checksum.
 */
package com.zalsavel.payments.android.readers.vendors.miura.command;

import com.zalsavel.payments.android.readers.ByteArrayExtensionsKt;
import com.zalsavel.payments.android.readers.TlvReader;

final class ApduResponse implements Response {
    private final byte[] data;
    private final int offset;
    private final int length;
    private final int sw1;
    private final int sw2;
    private final boolean failed;

    @Override
    public int getSw1() {
        return sw1;
    }

    @Override
    public int getSw2() {
        return sw2;
    }

    @Override
    public boolean isFailure() {
        return failed;
    }

    @Override
    public TlvReader tlvReader() {
        // length - 2 drops the two status bytes, so the TLV parser sees only the payload.
        return TlvReader.Companion.create(data, offset, length - 2);
    }

    public ApduResponse(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        // This check runs before the reads below, which index length - 2 and length - 1.
        if (this.length < 2) {
            throw new IllegalArgumentException("Response body is too short");
        }
        sw1 = (this.data[this.offset + this.length - 2] & 0xFF);
        sw2 = (this.data[this.offset + this.length - 1] & 0xFF);
        // Status words 0x90 0x00 mean success
        failed = sw1 != 0x90 || sw2 != 0;
    }

    @Override
    public byte[] packToBackendCommand() {
        // Header (0x01, 0x00, 16-bit big-endian length), body, then XOR checksum of the body
        final byte[] output = new byte[4 + length + 1];
        output[0] = 1;
        output[1] = 0;
        // Only the low 16 bits of length are written: length 300 (0x012C) gives 0x01 and then
        // 0x2C.
        output[2] = (byte)((length >> 8) & 0xFF);
        output[3] = (byte)(length & 0xFF);
        System.arraycopy(data, offset, output, 4, length);
        output[output.length - 1] = ByteArrayExtensionsKt.calculateXorChecksum(data, offset, length);
        return output;
    }
}
