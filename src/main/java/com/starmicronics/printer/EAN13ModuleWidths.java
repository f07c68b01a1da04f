/*
 * Module width per barcode mode for EAN13Encoder: Mode1 to Mode5 rise from 2 to 6, and Mode6 to
 * Mode9 all use 1. At width 2 the 95 modules take 190 of drawModuleBars' width units.
 */
package com.starmicronics.printer;

import java.util.HashMap;

class EAN13ModuleWidths extends HashMap<Printer.BarcodeMode, Integer> {
    final EAN13Encoder owner;

    EAN13ModuleWidths(EAN13Encoder base) {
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
