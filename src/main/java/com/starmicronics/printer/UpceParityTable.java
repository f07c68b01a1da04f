/*
 * Maps each check-digit character to a six-bit mask. The mask's bits, highest first, choose the
 * even (1) or odd (0) table for each digit.
 */
package com.starmicronics.printer;

import android.util.SparseIntArray;

final class UpceParityTable extends SparseIntArray {
    UpceParityTable() {
        append('0', 56);
        append('1', 52);
        append('2', 50);
        append('3', 49);
        append('4', 44);
        append('5', 38);
        append('6', 35);
        append('7', 42);
        append('8', 41);
        append('9', 37);
    }
}
