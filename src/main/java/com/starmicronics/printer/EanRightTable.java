/*
 * Maps the digit characters '0' to '9' to the seven-character module strings that
 * Ean13Barcode.buildPattern uses for digits seven to twelve. Any other key returns null.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

final class EanRightTable extends SparseArray<String> {
    EanRightTable() {
        append('0', "1110010");
        append('1', "1100110");
        append('2', "1101100");
        append('3', "1000010");
        append('4', "1011100");
        append('5', "1001110");
        append('6', "1010000");
        append('7', "1000100");
        append('8', "1001000");
        append('9', "1110100");
    }
}
