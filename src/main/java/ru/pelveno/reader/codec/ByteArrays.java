package ru.pelveno.reader.codec;

public class ByteArrays {

    /**
     * Get subarray from input array
     *
     * @param array   - Source array
     * @param fromPos - start offset
     * @param toPos   - end offset
     * @return - new byte[] array
     */
    public static byte[] copyRange(byte[] array, int fromPos, int toPos) {
        if (fromPos > toPos) throw new IllegalArgumentException();
        int length = array.length;
        if (fromPos < 0 || fromPos > length) throw new ArrayIndexOutOfBoundsException();
        // The result always has toPos - fromPos bytes; past the end of the source it is
        // zero-filled. Example: a 4-byte array with range 2..6 gives a[2], a[3], 0, 0.
        int subLength = Math.min(toPos - fromPos, length - fromPos);
        byte[] result = new byte[toPos - fromPos];
        System.arraycopy(array, fromPos, result, 0, subLength);
        return result;
    }

    /**
     * Unmask input array
     *
     * @param array - input masked array
     * @return - unmasked array
     */
    public static byte[] unmaskBytes(byte[] array) {
        byte[] result = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            byte token = array[i];
            // Bytes 0x80..0xAF become 0xC0..0xEF, bytes 0xE0..0xEF become 0xF0..0xFF, and all
            // other bytes pass unchanged.
            if ((token < -80)) {
                token += 0x40;
            } else if (token > -33 && token < -16) {
                token += 0x10;
            }
            result[i] = token;
        }
        return result;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException unless offset and byteCount lie within size.
     */
    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
        }
    }

    public static boolean rangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) return false;
        }
        return true;
    }
}
