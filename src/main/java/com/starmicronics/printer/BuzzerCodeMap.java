/*
 * Maps each drawer number to the last byte of the command built by
 * PrinterCommandBuilder.buzzerCommand: No1 to 7, No2 to 26.
 */
package com.starmicronics.printer;

import java.util.HashMap;

final class BuzzerCodeMap extends HashMap<Printer.DrawerNumber, Byte> {
    BuzzerCodeMap() {
        super();
        put(Printer.DrawerNumber.No1, (byte) 7);
        put(Printer.DrawerNumber.No2, (byte) 26);
    }
}
