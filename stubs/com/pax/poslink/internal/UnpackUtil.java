// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.internal;

import com.pax.poslink.entity.MultiMerchant;

public final class UnpackUtil {
    private UnpackUtil() {
    }

    /** 0 when the reply has more than count fields, -1 otherwise. */
    public static int checkFieldCount(String[] fields, int count) {
        return fields.length > count ? 0 : -1;
    }

    public static void unpackMultiMerchant(String key, String value, MultiMerchant multiMerchant) {
        FieldSetter.setField(key, value, multiMerchant);
    }
}
