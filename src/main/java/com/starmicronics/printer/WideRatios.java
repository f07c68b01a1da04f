/*
 * Wide element width per mode for Code93Encoder. With NarrowRatios, Mode1 to Mode3 keep 3:1, Mode4
 * to Mode6 run 5:2, 8:3 and 10:4, and Mode7 to Mode9 keep 2:1.
 */
package com.starmicronics.printer;

import java.util.HashMap;

class WideRatios extends HashMap<Printer.BarcodeMode, Integer> {
    final Code93Encoder owner;

    WideRatios(Code93Encoder base) {
        super();
        this.owner = base;
        put(Printer.BarcodeMode.Mode1, 6);
        put(Printer.BarcodeMode.Mode2, 9);
        put(Printer.BarcodeMode.Mode3, 12);
        put(Printer.BarcodeMode.Mode4, 5);
        put(Printer.BarcodeMode.Mode5, 8);
        put(Printer.BarcodeMode.Mode6, 10);
        put(Printer.BarcodeMode.Mode7, 4);
        put(Printer.BarcodeMode.Mode8, 6);
        put(Printer.BarcodeMode.Mode9, 8);
    }
}
