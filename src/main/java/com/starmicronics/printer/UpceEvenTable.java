/*
 * Maps the digit characters '0' to '9' to the seven-character module strings that encodeUpce uses
 * for a digit whose parity bit is set.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

final class UpceEvenTable extends SparseArray<String> {
    UpceEvenTable() {
        append('0', "0100111");
        append('1', "0110011");
        append('2', "0011011");
        append('3', "0100001");
        append('4', "0011101");
        append('5', "0111001");
        append('6', "0000101");
        append('7', "0010001");
        append('8', "0001001");
        append('9', "0010111");
    }
}
