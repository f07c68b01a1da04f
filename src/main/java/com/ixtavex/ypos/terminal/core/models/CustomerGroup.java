/*
 * Holds a customer group's id and name; getNameSafe returns "Nameless" in place of an empty name,
 * and that text is what appears when a customer's groups are listed.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.Utilities;

public class CustomerGroup {

    public String groupId;
    public String name;

    public CustomerGroup() {
    }

    public CustomerGroup(String id) {
        this.groupId = id;
    }

    private static final String NAMELESS_CUSTOMER = "Nameless";

    public String getNameSafe() { return Utilities.isEmptyText( this.name ) ? NAMELESS_CUSTOMER : this.name; }
}
