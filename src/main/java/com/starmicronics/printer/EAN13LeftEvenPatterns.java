/*
 * Seven-module '0'/'1' strings for left-half digits whose parity bit is set. Each one is the
 * matching EAN13RightPatterns entry written backwards; for example, '0' is 1110010 reversed.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

final class EAN13LeftEvenPatterns extends SparseArray<String> {
    EAN13LeftEvenPatterns() {
        super();
        append(48, "0100111");
        append(49, "0110011");
        append(50, "0011011");
        append(51, "0100001");
        append(52, "0011101");
        append(53, "0111001");
        append(54, "0000101");
        append(55, "0010001");
        append(56, "0001001");
        append(57, "0010111");
    }
}
