/*
 * Maps whether a card reader supports PIN bypass to and from a stable int code, with -1 standing
 * for unknown.
 */
package com.zalsavel.payments.android.readers.core.configuration;

public enum PinByPassSupported {
    Unknown(-1),
    Supported(0),
    NotSupported(1);

    private final int value;
    public static final PinByPassSupported.Companion Companion = new PinByPassSupported.Companion();

    private PinByPassSupported(int value) {
        this.value = value;
    }

    /**
     * Returns the int that deserialize maps back to this constant.
     */
    public final int serialize() {
        return this.value;
    }

    public static final PinByPassSupported deserialize(int serialized) {
        return Companion.deserialize(serialized);
    }

    public static final class Companion {
        /**
         * Runs a linear search over all constants by code, so deserialize(1) returns NotSupported.
         */
        public final PinByPassSupported deserialize(int serialized) {
            PinByPassSupported[] values = PinByPassSupported.values();
            int count = values.length;
            Object found = null;

            for (int index = 0; index < count; ++index) {
                Object element = values[index];
                PinByPassSupported it = (PinByPassSupported) element;
                if (it.value == serialized) {
                    found = element;
                    break;
                }
            }

            if (found == null) {
                // An unknown code such as 5 raises an AssertionError. Because that is an Error,
                // catch (Exception) handlers do not stop it.
                throw new AssertionError("Unknown PinByPassSupported value " + serialized);
            } else {
                return (PinByPassSupported) found;
            }
        }

        private Companion() {
        }

    }
}
