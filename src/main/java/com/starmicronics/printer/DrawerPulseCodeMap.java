/*
 * Maps each drawer number to the third byte of the command from
 * PrinterCommandBuilder.drawerPulseCommand: No1 to '0' (48), No2 to '1' (49).
 */
package com.starmicronics.printer;

import java.util.HashMap;

final class DrawerPulseCodeMap extends HashMap<Printer.DrawerNumber, Byte> {
    DrawerPulseCodeMap() {
        super();
        put(Printer.DrawerNumber.No1, (byte) 48);
        put(Printer.DrawerNumber.No2, (byte) 49);
    }
}
