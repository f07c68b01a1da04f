/*
 * Declares a value that writes itself into a byte range; Companion.of wraps a long in a
 * BcdNumericSequence.
 */
package com.zalsavel.payments.android.readers.core;

public interface NumericSequence {
    void encode(byte[] bytes, int offset, int count);

    final class Companion {
        private Companion() {
        }

        public static NumericSequence of(long value) {
            return new BcdNumericSequence(value);
        }
    }

    Companion Companion = new Companion();
}
