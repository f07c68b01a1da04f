/*
 * Module width per barcode mode for EAN8Encoder, the same values as EAN13ModuleWidths: Mode1 to
 * Mode5 give 2 to 6 and Mode6 to Mode9 give 1. With Mode3, the 67 modules are 268 units wide.
 */
package com.starmicronics.printer;

import java.util.HashMap;

class EAN8ModuleWidths extends HashMap<Printer.BarcodeMode, Integer> {
    final EAN8Encoder owner;

    EAN8ModuleWidths(EAN8Encoder base) {
        super();
        this.owner = base;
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
