/*
 * Maps false to byte 49 and true to byte 50.
 */
package com.starmicronics.printer;

import java.util.HashMap;

final class BooleanByteMap extends HashMap<Boolean, Byte> {
    BooleanByteMap() {
        put(false, (byte) 49);
        put(true, (byte) 50);
    }
}
