/*
 * Holds a non-negative long and writes it as packed BCD into part of a caller's array, filling the
 * range from its right end.
 */
package com.zalsavel.payments.android.readers.core;

final class BcdNumericSequence implements NumericSequence {
    private final long startValue;

    public BcdNumericSequence(long startValue) {
        this.startValue = startValue;
        // The check runs after the field is set, but a negative value still never leaves the
        // constructor. Zero is accepted.
        if(this.startValue < 0L) {
            throw new IllegalArgumentException("Only positive values are allowed");
        }
    }

    // Writes the value as packed BCD, two decimal digits per byte, right-aligned in the given range.
    public void encode(byte[] bytes, int offset, int length) {
        byte[] tmp = new byte[length];
        long remaining = this.startValue;

        // Each pass takes the lowest two decimal digits. For 1234 into 3 bytes this gives 0x34,
        // then 0x12, then a leading 0x00. Digits that need more than length bytes are dropped, and
        // 0 leaves every byte zero.
        for(int i = tmp.length - 1; remaining > 0L && i >= 0; --i, remaining /= 100) {
            long lower = remaining % 100;
            tmp[i] = (byte)(lower % 10 + 16 * (lower / 10));
        }

        System.arraycopy(tmp, 0, bytes, offset, tmp.length);
    }
}
