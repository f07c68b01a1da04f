/*
 * Seven-module strings for right-half digits. Each is the bitwise complement of the same digit in
 * EAN13LeftOddPatterns; for example, '0' is 1110010 against 0001101.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

final class EAN13RightPatterns extends SparseArray<String> {
    EAN13RightPatterns() {
        super();
        append(48, "1110010");
        append(49, "1100110");
        append(50, "1101100");
        append(51, "1000010");
        append(52, "1011100");
        append(53, "1001110");
        append(54, "1010000");
        append(55, "1000100");
        append(56, "1001000");
        append(57, "1110100");
    }
}
