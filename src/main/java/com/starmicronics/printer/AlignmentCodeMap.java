/*
 * Maps each Printer.Alignment to a byte from 0x30 to 0x32, the same values that AlignmentByteMap
 * writes as the characters '0' to '2'.
 */
package com.starmicronics.printer;

import java.util.HashMap;

final class AlignmentCodeMap extends HashMap<Printer.Alignment, Byte> {
    AlignmentCodeMap() {
        super();
        put(Printer.Alignment.Left, (byte) 0x30);
        put(Printer.Alignment.Center, (byte) 0x31);
        put(Printer.Alignment.Right, (byte) 0x32);
    }
}
