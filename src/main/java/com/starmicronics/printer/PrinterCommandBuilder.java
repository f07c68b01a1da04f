/*
 * Static helpers that append five-byte commands to a command list. Each turns a position value
 * into a clamped timing byte and a drawer number into a code byte.
 */
package com.starmicronics.printer;

import java.util.List;
import java.util.Map;

class PrinterCommandBuilder {
    static void emptyCommand(List<byte[]> commands, Printer.DrawerNumber drawer, int position) {
    }

    static void drawerPulseCommand(List<byte[]> commands, Printer.DrawerNumber drawer, int position) {
        Map<Printer.DrawerNumber, Byte> drawerCodeMap = new DrawerPulseCodeMap();
        // Halved and clamped to 1..255: position 100 gives 50, 1 gives 1 and 1000 gives 255. The
        // value 255 is stored as byte -1, but its bits are 0xFF.
        int op3 = position / 2;
        if (op3 < 1) {
            op3 = 1;
        }
        if (op3 > 255) {
            op3 = 255;
        }
        // A drawer missing from the map, such as null, makes get return null and byteValue throw.
        byte[] command = new byte[]{(byte) 27, (byte) 112, drawerCodeMap.get(drawer).byteValue(), (byte) op3, (byte) op3};
        commands.add(command);
    }

    static void buzzerCommand(List<byte[]> commands, Printer.DrawerNumber drawer, int position) {
        Map<Printer.DrawerNumber, Byte> buzzerCodeMap = new BuzzerCodeMap();
        // Divided by 10 and clamped to 1..127, so 250 gives 25 and 5 gives 1; the cap keeps the
        // value inside a positive signed byte.
        int op3 = position / 10;
        if (op3 < 1) {
            op3 = 1;
        }
        if (op3 > 127) {
            op3 = 127;
        }
        byte[] command = new byte[]{(byte) 27, (byte) 7, (byte) op3, (byte) op3, buzzerCodeMap.get(drawer).byteValue()};
        commands.add(command);
    }
}
