// Stand-in for the PAX POSLink SDK (vendor SDK, served by no registry): written from its callers in this
// tree, with only the members they use.
package com.pax.poslink.internal;

import java.lang.reflect.Field;

/** Sets a reply value into the public String field of that name of a reply part. */
public final class FieldSetter {
    private FieldSetter() {
    }

    /** True when target has a public String field named name, which now holds value. */
    public static boolean setField(String name, String value, Object target) {
        try {
            Field field = target.getClass().getField(name);
            if (field.getType() != String.class) {
                return false;
            }
            field.set(target, value);
            return true;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return false;
        }
    }
}
