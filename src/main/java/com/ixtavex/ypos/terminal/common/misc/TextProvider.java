/*
 * Source of a text value that may carry styling.
 */
package com.ixtavex.ypos.terminal.common.misc;

public interface TextProvider {
    CharSequence getText();
}
