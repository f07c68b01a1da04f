// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.internal;

/** Number parsing of reply fields. */
public final class NumberUtil {
    private NumberUtil() {
    }

    /** The integer value of a field; 0 for an empty or non-numeric one. */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
