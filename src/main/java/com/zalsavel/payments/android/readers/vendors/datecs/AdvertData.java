/*
 * Reads reader color and power state from advertisement data. Companion.wrap picks the byte entry
 * keyed 89 from the SparseArray and decodes it through AdvertDataImpl.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import android.util.SparseArray;

import com.zalsavel.payments.android.readers.core.ReaderColor;

public interface AdvertData {

    ReaderColor getColor();

    ReaderPowerState getPowerState();

    @SuppressWarnings({"unused"})
    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public final AdvertData wrap(SparseArray<byte[]> data) {
            byte[] array = data.get(89);
            // A missing entry becomes an empty array rather than an error; AdvertDataImpl then
            // yields PowerOff and Unknown.
            if (array == null) {
                array = new byte[0];
            }
            return new AdvertDataImpl(array);
        }
    }

    Companion COMPANION = Companion.INSTANCE;
}
