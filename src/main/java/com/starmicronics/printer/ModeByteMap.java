/*
 * Maps the nine barcode modes, Mode1 to Mode9, to the consecutive byte values 49 to 57, with Mode1
 * lowest. get returns null for a mode that is not put here.
 */
package com.starmicronics.printer;

import java.util.HashMap;

final class ModeByteMap extends HashMap<Printer.BarcodeMode, Byte> {
    ModeByteMap() {
        put(Printer.BarcodeMode.Mode1, (byte) 49);
        put(Printer.BarcodeMode.Mode2, (byte) 50);
        put(Printer.BarcodeMode.Mode3, (byte) 51);
        put(Printer.BarcodeMode.Mode4, (byte) 52);
        put(Printer.BarcodeMode.Mode5, (byte) 53);
        put(Printer.BarcodeMode.Mode6, (byte) 54);
        put(Printer.BarcodeMode.Mode7, (byte) 55);
        put(Printer.BarcodeMode.Mode8, (byte) 56);
        put(Printer.BarcodeMode.Mode9, (byte) 57);
    }
}
