/*
 * Byte-array helpers for joining arrays and converting ints to and from four-byte big- or
 * little-endian form.
 */
package ru.pelveno.reader.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {

    /**
     * Null arrays are skipped; the rest are copied in argument order.
     */
    public static byte[] concat(byte[]... arrays) {
        int size = 0;
        for (byte[] array : arrays) {
            if (array != null) size += array.length;
        }

        byte[] res = new byte[size];

        int offset = 0;
        for (byte[] array : arrays) {
            if (array != null) {
                System.arraycopy(array, 0, res, offset, array.length);
                offset += array.length;
            }
        }
        return res;
    }

    /**
     * Example: 0x1234 gives 00 00 12 34, while toLittleEndian gives 34 12 00 00.
     */
    public static byte[] toBigEndian(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] toLittleEndian(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static int fromLittleEndian(byte[] bytes) {

        // Two bytes are read as a signed short, so FF FF gives -1; otherwise up to four bytes fill
        // the low end, so 01 02 03 gives 0x030201.
        return bytes.length == 2 ?
                ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).put(bytes).getShort(0) :
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put(bytes).getInt(0);
    }
}
