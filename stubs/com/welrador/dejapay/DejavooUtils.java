// Stand-in for a class that the Dejavoo SPIn SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package com.welrador.dejapay;

import java.util.Random;

public final class DejavooUtils {

    private static final Random RANDOM = new Random();

    private DejavooUtils() {
    }

    /** A fresh reference id for a request that names none. */
    public static String generateRandomRefId() {
        return String.valueOf(1 + RANDOM.nextInt(Integer.MAX_VALUE - 1));
    }

    /** A fresh six-digit invoice number for a request that names none. */
    public static int generateRandomInvoiceId() {
        return 100000 + RANDOM.nextInt(900000);
    }
}
