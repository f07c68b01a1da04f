/*
 * Maps the nine barcode modes to byte values that repeat 2, 3, 4 in groups of three, so Mode1,
 * Mode4 and Mode7 all give 0x02. Calling get with a mode that is not listed returns null.
 */
package com.starmicronics.printer;

import java.util.HashMap;

/**
 * Mapping used to translate barcode modes to byte values.
 */
final class ModeSpacingMap extends HashMap<Printer.BarcodeMode, Byte> {
    ModeSpacingMap() {
        put(Printer.BarcodeMode.Mode1, (byte)0x02);
        put(Printer.BarcodeMode.Mode2, (byte)0x03);
        put(Printer.BarcodeMode.Mode3, (byte)0x04);
        put(Printer.BarcodeMode.Mode4, (byte)0x02);
        put(Printer.BarcodeMode.Mode5, (byte)0x03);
        put(Printer.BarcodeMode.Mode6, (byte)0x04);
        put(Printer.BarcodeMode.Mode7, (byte)0x02);
        put(Printer.BarcodeMode.Mode8, (byte)0x03);
        put(Printer.BarcodeMode.Mode9, (byte)0x04);
    }
}
