/*
 * Maps the digit characters '0' to '9' to five-letter uppercase N/W patterns with exactly two W
 * each. Interleaved2of5Encoder uses it for the first digit of every pair.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

final class DigitPatternA extends SparseArray<String> {
    DigitPatternA() {
        super();
        append(48, "NNWWN");
        append(49, "WNNNW");
        append(50, "NWNNW");
        append(51, "WWNNN");
        append(52, "NNWNW");
        append(53, "WNWNN");
        append(54, "NWWNN");
        append(55, "NNNWW");
        append(56, "WNNWN");
        append(57, "NWNWN");
    }
}
