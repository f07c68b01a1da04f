/*
 * Gives Ean13Barcode.encode the integer it passes to drawPattern for each mode. Mode1 to Mode5 map
 * to 2 through 6, and Mode6 to Mode9 all map to 1.
 */
package com.starmicronics.printer;

import java.util.HashMap;

class ModeDigitMap extends HashMap<Printer.BarcodeMode, Integer> {
    final Ean13Barcode owner;

    ModeDigitMap(Ean13Barcode owner) {
        this.owner = owner;
        put(Printer.BarcodeMode.Mode1, 2);
        put(Printer.BarcodeMode.Mode2, 3);
        put(Printer.BarcodeMode.Mode3, 4);
        put(Printer.BarcodeMode.Mode4, 5);
        put(Printer.BarcodeMode.Mode5, 6);
        put(Printer.BarcodeMode.Mode6, 1);
        put(Printer.BarcodeMode.Mode7, 1);
        put(Printer.BarcodeMode.Mode8, 1);
        put(Printer.BarcodeMode.Mode9, 1);
    }
}
