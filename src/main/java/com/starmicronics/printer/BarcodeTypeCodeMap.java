/*
 * Maps each of nine barcode types to a single ASCII letter byte, A through I, filled in by the
 * constructor. Calling get with a type that is not listed returns null.
 */
package com.starmicronics.printer;

import java.util.HashMap;

/**
 * Mapping of barcode type tokens to ASCII letter identifiers.
 */
final class BarcodeTypeCodeMap extends HashMap<Printer.BarcodeType, Byte> {
    BarcodeTypeCodeMap() {
        put(Printer.BarcodeType.UPCE, (byte) 'B');
        put(Printer.BarcodeType.UPCA, (byte) 'A');
        put(Printer.BarcodeType.JAN8, (byte) 'D');
        put(Printer.BarcodeType.JAN13, (byte) 'C');
        put(Printer.BarcodeType.Code39, (byte) 'E');
        put(Printer.BarcodeType.ITF, (byte) 'F');
        put(Printer.BarcodeType.Code128, (byte) 'I');
        put(Printer.BarcodeType.Code93, (byte) 'H');
        put(Printer.BarcodeType.NW7, (byte) 'G');
    }
}
