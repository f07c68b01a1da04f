/*
 * Wide element width per mode for Interleaved2of5Encoder. With NarrowBarWidths, Mode1 to Mode3
 * scale from 5:2 up to 15:6, Mode4 to Mode6 keep 2:1 and Mode7 to Mode9 keep 3:1.
 */
package com.starmicronics.printer;

import java.util.HashMap;

class WideBarWidths extends HashMap<Printer.BarcodeMode, Integer> {
    final Interleaved2of5Encoder owner;

    WideBarWidths(Interleaved2of5Encoder base) {
        super();
        this.owner = base;
        put(Printer.BarcodeMode.Mode1, 5);
        put(Printer.BarcodeMode.Mode2, 10);
        put(Printer.BarcodeMode.Mode3, 15);
        put(Printer.BarcodeMode.Mode4, 4);
        put(Printer.BarcodeMode.Mode5, 8);
        put(Printer.BarcodeMode.Mode6, 12);
        put(Printer.BarcodeMode.Mode7, 6);
        put(Printer.BarcodeMode.Mode8, 9);
        put(Printer.BarcodeMode.Mode9, 12);
    }
}
