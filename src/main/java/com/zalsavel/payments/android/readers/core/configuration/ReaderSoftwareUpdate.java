/*
 * Maps a reader's software update status to and from a stable int code: -1 unknown, 0 up to date,
 * 1 available, 2 necessary.
 */
package com.zalsavel.payments.android.readers.core.configuration;

public enum ReaderSoftwareUpdate {
    Unknown(-1),
    UpToDate(0),
    Available(1),
    Necessary(2);

    private final int value;
    public static final ReaderSoftwareUpdate.Companion Companion = new ReaderSoftwareUpdate.Companion();

    private ReaderSoftwareUpdate(int value) {
        this.value = value;
    }

    /**
     * Returns the int that deserialize maps back to this constant.
     */
    public final int serialize() {
        return this.value;
    }

    public static final ReaderSoftwareUpdate deserialize(int serialized) {
        return Companion.deserialize(serialized);
    }

    public static final class Companion {
        /**
         * Runs a linear search over all four constants by code, so deserialize(2) returns
         * Necessary.
         */
        public final ReaderSoftwareUpdate deserialize(int serialized) {
            ReaderSoftwareUpdate[] values = ReaderSoftwareUpdate.values();
            int count = values.length;
            Object found = null;

            for (int index = 0; index < count; ++index) {
                Object element = values[index];
                ReaderSoftwareUpdate it = (ReaderSoftwareUpdate) element;
                if (it.value == serialized) {
                    found = element;
                    break;
                }
            }

            if (found == null) {
                // An unmatched code such as 3 raises an AssertionError rather than returning
                // Unknown, and catch (Exception) handlers do not stop it.
                throw new AssertionError("Unknown ReaderSoftwareUpdate value " + serialized);
            } else {
                return (ReaderSoftwareUpdate) found;
            }
        }

        private Companion() {
        }

    }
}
