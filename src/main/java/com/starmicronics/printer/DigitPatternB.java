/*
 * Holds the same digit patterns as DigitPatternA in lowercase, so that Interleaved2of5Encoder can
 * keep the second digit of each pair apart when it interleaves the two.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

final class DigitPatternB extends SparseArray<String> {
    DigitPatternB() {
        super();
        append(48, "nnwwn");
        append(49, "wnnnw");
        append(50, "nwnnw");
        append(51, "wwnnn");
        append(52, "nnwnw");
        append(53, "wnwnn");
        append(54, "nwwnn");
        append(55, "nnnww");
        append(56, "wnnwn");
        append(57, "nwnwn");
    }
}
