// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.PosLink;

public final class POSLinkCreator {
    private POSLinkCreator() {
    }

    public static PosLink createPoslink(Context context) {
        return new PosLink(context);
    }
}
