/*
 * Lookup from a character code to an eight-letter pattern of N and W, alternating upper and lower
 * case, in the form Code93Encoder passes to drawWideNarrowBars.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

final class Code93Patterns extends SparseArray<String> {
    Code93Patterns() {
        super();
        append(36, "NnWwNnNn");
        append(43, "NnWnWnWn");
        append(45, "NnNwWnNn");
        append(46, "WnWnWnNn");
        append(47, "WnWnNnWn");
        append(48, "NnNnNwWn");
        append(49, "NnNnWwNn");
        append(50, "NnNwNnWn");
        append(51, "WwNnNnNn");
        append(52, "NnWnNwNn");
        append(53, "WnNnNwNn");
        append(54, "NwNnNnWn");
        append(55, "NwNnWnNn");
        append(56, "NwWnNnNn");
        append(57, "WnNwNnNn");
        append(58, "WnNnWnWn");
        // The lowercase codes 97 to 100 repeat the patterns of 65 to 68 ('A' to 'D'), so either
        // case produces identical bars.
        append(65, "NnWwNwNn");
        append(66, "NwNwNnWn");
        append(67, "NnNwNwWn");
        append(68, "NnNwWwNn");
        append(97, "NnWwNwNn");
        append(98, "NwNwNnWn");
        append(99, "NnNwNwWn");
        append(100, "NnNwWwNn");
    }
}
