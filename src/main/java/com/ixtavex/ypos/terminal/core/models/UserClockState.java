/*
 * Two flags for whether a user is clocked in and whether a break has started.
 */
package com.ixtavex.ypos.terminal.core.models;

public class UserClockState {
    public boolean isClockIn;
    public boolean isBreakStart;
}
