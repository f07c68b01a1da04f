/*
 * Font options for text receipts. EscPosConnection sends the caller's size bytes for NORMAL and a
 * Star font-select command for the others; modeName holds the label.
 */
package com.ixtavex.ypos.terminal.hardware.escpos;

import com.google.gson.annotations.SerializedName;

public enum EscPosFontTypeMode {
    @SerializedName(value = "NORMAL") NORMAL("Normal"),
    @SerializedName(value = "STAR_FONT_A") STAR_FONT_A("STAR FONT A"),
    @SerializedName(value = "STAR_FONT_B") STAR_FONT_B("STAR FONT B"),
    @SerializedName(value = "STAR_OCR_B") STAR_OCR_B("STAR OCR B");

    public final String modeName;

    EscPosFontTypeMode(String modeName) {
        this.modeName = modeName;
    }
}
