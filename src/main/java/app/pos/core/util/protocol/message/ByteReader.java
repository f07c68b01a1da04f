package app.pos.core.util.protocol.message;

import java.util.Arrays;

/**
 * A range of bytes read by the decoder: here the tag of the field to look up.
 */
public class ByteReader {

    private final byte[] bytes;

    public ByteReader(byte[] data, int offset, int length) {
        this.bytes = Arrays.copyOfRange(data, offset, offset + length);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
