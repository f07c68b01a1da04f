/*
 * Maps the same nine barcode types to byte values 65 to 73 in an order unlike the digit map: UPCA
 * gets 65, UPCE 66, JAN13 67, JAN8 68 and Code128 the top value 73.
 */
package com.starmicronics.printer;

import java.util.HashMap;

final class BarcodeTypeLetterMap extends HashMap<Printer.BarcodeType, Byte> {
    BarcodeTypeLetterMap() {
        put(Printer.BarcodeType.UPCE, (byte) 66);
        put(Printer.BarcodeType.UPCA, (byte) 65);
        put(Printer.BarcodeType.JAN8, (byte) 68);
        put(Printer.BarcodeType.JAN13, (byte) 67);
        put(Printer.BarcodeType.Code39, (byte) 69);
        put(Printer.BarcodeType.ITF, (byte) 70);
        put(Printer.BarcodeType.Code128, (byte) 73);
        put(Printer.BarcodeType.Code93, (byte) 72);
        put(Printer.BarcodeType.NW7, (byte) 71);
    }
}
