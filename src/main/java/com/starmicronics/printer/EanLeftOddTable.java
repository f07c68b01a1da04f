/*
 * Maps the digit characters '0' to '9', keyed by their char code, to seven-character module
 * strings. Ean13Barcode.buildPattern uses them for the first six digits.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

final class EanLeftOddTable extends SparseArray<String> {
    EanLeftOddTable() {
        append('0', "0001101");
        append('1', "0011001");
        append('2', "0010011");
        append('3', "0111101");
        append('4', "0100011");
        append('5', "0110001");
        append('6', "0101111");
        append('7', "0111011");
        append('8', "0110111");
        append('9', "0001011");
    }
}
