/*
 * Seven-module '0'/'1' strings for left-half digits whose parity bit is clear, which covers every
 * left digit when the lead digit is '0'. Each string starts with 0 and ends with 1.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

final class EAN13LeftOddPatterns extends SparseArray<String> {
    EAN13LeftOddPatterns() {
        super();
        append(48, "0001101");
        append(49, "0011001");
        append(50, "0010011");
        append(51, "0111101");
        append(52, "0100011");
        append(53, "0110001");
        append(54, "0101111");
        append(55, "0111011");
        append(56, "0110111");
        append(57, "0001011");
    }
}
