/*
 * Seven-module '0'/'1' strings for the four left digits in EAN8Encoder, entry for entry the same
 * as EAN13LeftOddPatterns.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

final class EAN8LeftPatterns extends SparseArray<String> {
    EAN8LeftPatterns() {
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
