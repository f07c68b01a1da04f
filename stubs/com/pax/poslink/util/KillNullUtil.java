// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Replaces the null String fields of a request with "", so packing never writes "null". */
public final class KillNullUtil {

    private KillNullUtil() {
    }

    public static void killNull(Object request) throws IllegalAccessException {
        for (Field field : request.getClass().getFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers()) && field.get(request) == null) {
                field.set(request, "");
            }
        }
    }
}
