/*
 * Maps each of the three Printer.Alignment values to a character byte: Left to '0', Center to '1'
 * and Right to '2'.
 */
package com.starmicronics.printer;

import java.util.HashMap;

final class AlignmentByteMap extends HashMap<Printer.Alignment, Byte> {
    AlignmentByteMap() {
        super();
        put(Printer.Alignment.Left, (byte) '0');
        put(Printer.Alignment.Center, (byte) '1');
        put(Printer.Alignment.Right, (byte) '2');
    }
}
