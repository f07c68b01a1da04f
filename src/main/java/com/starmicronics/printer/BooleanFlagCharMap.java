package com.starmicronics.printer;

import java.util.HashMap;

/**
 * Mapping of boolean flag values to their ASCII digit representations.
 */
final class BooleanFlagCharMap extends HashMap<Boolean, Byte> {
    BooleanFlagCharMap() {
        put(false, (byte)'0');
        put(true, (byte)'2');
    }
}
