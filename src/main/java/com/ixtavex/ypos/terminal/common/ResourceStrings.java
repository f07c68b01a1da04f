/*
 * Declares a lookup returning a String for an int resource id and optional arguments.
 */
package com.ixtavex.ypos.terminal.common;

public interface ResourceStrings
{
    public String getString( int resId, Object... args );
}
