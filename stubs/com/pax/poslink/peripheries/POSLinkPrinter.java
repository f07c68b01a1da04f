// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.peripheries;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The printer built into a PAX device; here the printed text is kept in the order it was printed. */
public final class POSLinkPrinter {
    private static POSLinkPrinter instance;

    private final List<String> printed = new ArrayList<>();

    private POSLinkPrinter() {
    }

    public static synchronized POSLinkPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkPrinter();
        }
        return instance;
    }

    public synchronized ProcessResult print(String text) {
        printed.add(text);
        return new ProcessResult("000000", "OK");
    }

    public synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }
}
