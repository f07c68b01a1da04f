/*
 * Holds the same mode-to-integer values as ModeDigitMap, for UpceBarcode.encode. Mode1 to Mode5
 * give 2 through 6, Mode6 to Mode9 give 1, and the result goes to drawPattern.
 */
package com.starmicronics.printer;

import java.util.HashMap;

class UpceModeDigitMap extends HashMap<Printer.BarcodeMode, Integer> {
    final UpceBarcode owner;

    UpceModeDigitMap(UpceBarcode owner) {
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
