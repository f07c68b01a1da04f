/*
 * A point on a terminal floor plan, with x, y and an ordering.
 */
package com.ixtavex.ypos.terminal.core.models;

public class TerminalFloorPoint {
    public String pointId;
    public int order;
    public float y;
    public float x;
}
