package com.starmicronics.printer;

import java.util.HashMap;

/**
 * Mapping of boolean flag values to their byte flag representations.
 */
final class BooleanFlagByteMap extends HashMap<Boolean, Byte> {
    BooleanFlagByteMap() {
        put(false, (byte) 0x00);
        put(true, (byte) 0x01);
    }
}
