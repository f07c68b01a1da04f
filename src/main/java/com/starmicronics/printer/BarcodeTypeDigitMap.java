/*
 * Maps nine barcode types to the consecutive byte values 48 to 56, with UPCE first and NW7 last. A
 * type that is not put here, or null, makes get return null.
 */
package com.starmicronics.printer;

import java.util.HashMap;

final class BarcodeTypeDigitMap extends HashMap<Printer.BarcodeType, Byte> {
    BarcodeTypeDigitMap() {
        put(Printer.BarcodeType.UPCE, (byte) 48);
        put(Printer.BarcodeType.UPCA, (byte) 49);
        put(Printer.BarcodeType.JAN8, (byte) 50);
        put(Printer.BarcodeType.JAN13, (byte) 51);
        put(Printer.BarcodeType.Code39, (byte) 52);
        put(Printer.BarcodeType.ITF, (byte) 53);
        put(Printer.BarcodeType.Code128, (byte) 54);
        put(Printer.BarcodeType.Code93, (byte) 55);
        put(Printer.BarcodeType.NW7, (byte) 56);
    }
}
