// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.peripheries;

import android.content.Context;

/** The cash drawer of a PAX device; no such drawer is attached here, so opening it reports that. */
public final class POSLinkCashDrawer {
    private static POSLinkCashDrawer instance;

    private POSLinkCashDrawer() {
    }

    public static synchronized POSLinkCashDrawer getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkCashDrawer();
        }
        return instance;
    }

    public ProcessResult open() {
        return new ProcessResult("-1", "NO CASH DRAWER ATTACHED");
    }
}
