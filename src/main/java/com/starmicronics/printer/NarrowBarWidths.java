/*
 * Narrow element width per mode for Interleaved2of5Encoder, paired with WideBarWidths. The three
 * groups of modes step 2, 4, 6 / 2, 4, 6 / 2, 3, 4, so Mode2 draws narrow elements 4 wide against
 * wide ones of 10.
 */
package com.starmicronics.printer;

import java.util.HashMap;

class NarrowBarWidths extends HashMap<Printer.BarcodeMode, Integer> {
    final Interleaved2of5Encoder owner;

    NarrowBarWidths(Interleaved2of5Encoder base) {
        super();
        this.owner = base;
        put(Printer.BarcodeMode.Mode1, 2);
        put(Printer.BarcodeMode.Mode2, 4);
        put(Printer.BarcodeMode.Mode3, 6);
        put(Printer.BarcodeMode.Mode4, 2);
        put(Printer.BarcodeMode.Mode5, 4);
        put(Printer.BarcodeMode.Mode6, 6);
        put(Printer.BarcodeMode.Mode7, 2);
        put(Printer.BarcodeMode.Mode8, 3);
        put(Printer.BarcodeMode.Mode9, 4);
    }
}
