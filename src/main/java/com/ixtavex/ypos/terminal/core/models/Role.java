/*
 * Holds a role's name and id, and supplies "Nameless" in place of an empty name.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.CollectionUtils;

public class Role {

    public String name;
    public String id;

    public String getNameSafe() {
        return CollectionUtils.isEmptyText(name) ? "Nameless" : name;
    }
}
