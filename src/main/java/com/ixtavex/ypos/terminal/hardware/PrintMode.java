/*
 * Two print modes, serialized by Gson under their own names.
 */
package com.ixtavex.ypos.terminal.hardware;

public enum PrintMode {
    @com.google.gson.annotations.SerializedName("NORMAL")
    NORMAL,
    @com.google.gson.annotations.SerializedName("KITCHEN")
    KITCHEN;

}
