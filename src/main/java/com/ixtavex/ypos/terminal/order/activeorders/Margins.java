/*
 * Mutable holder for four edge offsets: left, top, right and bottom.
 */
package com.ixtavex.ypos.terminal.order.activeorders;

public class Margins {

    public int left;
    public int top;
    public int right;
    public int bottom;
}
