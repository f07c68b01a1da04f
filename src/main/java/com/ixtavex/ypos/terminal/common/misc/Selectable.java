package com.ixtavex.ypos.terminal.common.misc;

/**
 * A row that can show a selection mark; it tells whether it may show one now.
 */
public interface Selectable {
    boolean isSelectable();
}
