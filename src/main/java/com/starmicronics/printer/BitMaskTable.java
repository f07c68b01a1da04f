/*
 * Lookup from a count of 1 to 15 to an int with that many of its top bits set, so 3 gives
 * 0xE0000000 and 15 gives 0xFFFE0000.
 */
package com.starmicronics.printer;

import android.util.SparseIntArray;

class BitMaskTable extends SparseIntArray {
    final BarcodeBase owner;

    BitMaskTable(BarcodeBase base) {
        super();
        this.owner = base;
        // Keys go in ascending order. Calling get with a key outside 1 to 15 returns
        // SparseIntArray's default of 0, a mask with no bits set.
        append(1, Integer.MIN_VALUE);
        append(2, -1073741824);
        append(3, -536870912);
        append(4, -268435456);
        append(5, -134217728);
        append(6, -67108864);
        append(7, -33554432);
        append(8, -16777216);
        append(9, -8388608);
        append(10, -4194304);
        append(11, -2097152);
        append(12, -1048576);
        append(13, -524288);
        append(14, -262144);
        append(15, -131072);
    }
}
