package com.ixtavex.ypos.terminal.common.util;

import java.util.Collection;

/**
 * Utilities under the name its callers also use; adds the two checks they call in other forms.
 */
public class CollectionUtils extends Utilities {

    public static boolean isEmpty(Collection collection) {
        return isEmptyCollection(collection);
    }

    public static boolean hasEqualsSafe(Object obj1, Object obj2) {
        return equalsSafe(obj1, obj2);
    }
}
