/*
 * Holds one modifier group's version id and its free quantity, with has_first_free_quantity set by
 * the caller. NativeMenu builds these for common and related groups and passes "quantity above
 * zero" as the flag.
 */
package com.ixtavex.ypos.terminal.core.models;

class NativeModifierGroup {

        public String modifier_group_version_id;
        public int first_free_quantity;
        public boolean has_first_free_quantity;

        public NativeModifierGroup(String modifier_group_version_id, int first_free_quantity, boolean has_first_free_quantity) {
            this.modifier_group_version_id = modifier_group_version_id;
            this.first_free_quantity = first_free_quantity;
            this.has_first_free_quantity = has_first_free_quantity;
        }
}
