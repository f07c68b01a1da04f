/*
 * Maps the leading digit character to a six-bit mask. Its set bits, read from bit 5 down, mark
 * which of the next six digits EAN13Encoder draws with EAN13LeftEvenPatterns.
 */
package com.starmicronics.printer;

import android.util.SparseIntArray;

final class EAN13LeadingDigits extends SparseIntArray {
    EAN13LeadingDigits() {
        super();
        append(48, 0);
        append(49, 11);
        append(50, 13);
        append(51, 14);
        append(52, 19);
        append(53, 25);
        append(54, 28);
        append(55, 21);
        append(56, 22);
        append(57, 26);
    }
}
