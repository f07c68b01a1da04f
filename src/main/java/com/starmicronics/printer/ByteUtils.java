/*
 * Widens a signed byte to its unsigned value from 0 to 255, so (byte) -1 gives 255.
 */
package com.starmicronics.printer;

class ByteUtils {
    static int toUnsignedInt(byte value) {
        return value & 0xff;
    }
}
