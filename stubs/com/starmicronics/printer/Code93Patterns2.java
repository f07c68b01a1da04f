// Stand-in for a class that the StarIO-Extension command builder copy lacks in the tree (vendor SDK,
// served by no registry): the Code 93 symbology's module patterns, from the published symbology.
package com.starmicronics.printer;

import android.util.SparseArray;

/** Code 93 codeword (0..47) to its nine modules, 1 a bar; 47 is the start/stop word. */
final class Code93Patterns2 extends SparseArray<String> {

    private static final String[] PATTERNS = {
            "100010100", "101001000", "101000100", "101000010", "100101000", "100100100", "100100010", "101010000",
            "100010010", "100001010", "110101000", "110100100", "110100010", "110010100", "110010010", "110001010",
            "101101000", "101100100", "101100010", "100110100", "100011010", "101011000", "101001100", "101000110",
            "100101100", "100010110", "110110100", "110110010", "110101100", "110100110", "110010110", "110011010",
            "101101100", "101100110", "100110110", "100111010", "100101110", "111010100", "111010010", "111001010",
            "101101110", "101110110", "110101110", "100100110", "111011010", "111010110", "100110010", "101011110"};

    Code93Patterns2() {
        for (int i = 0; i < PATTERNS.length; i++) {
            append(i, PATTERNS[i]);
        }
    }
}
