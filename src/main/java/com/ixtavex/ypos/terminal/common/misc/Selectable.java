package com.ixtavex.ypos.terminal.common.misc;

/**
 * A row that can show a selection mark; it tells whether it may show one now.
 */
public interface Selectable {
    default boolean isSelectable() {
        return true;
    }

    /** Rows that show a check mark instead of the selection mark say so. */
    default boolean isCheckable() {
        return false;
    }

    /** Rows drawn in inverted colours say so. */
    default boolean isInverted() {
        return false;
    }
}
