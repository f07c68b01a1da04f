/*
 * Lists the ways a bitmap receipt can be rendered, stored and read through Gson under each
 * @SerializedName. EscPosConnection sends NORMAL through EscPosImageHelper and passes any other
 * value on to EscPosAlternativeImageHelper.
 */
package com.ixtavex.ypos.terminal.hardware.escpos;

import com.google.gson.annotations.SerializedName;

public enum EscPosBitmapPrintMode {
    @SerializedName(value = "NORMAL") NORMAL("Normal"),
    @SerializedName(value = "STAR_1") STAR_1("Star 1"),
    @SerializedName(value = "STAR_2") STAR_2("Star 2"),
    @SerializedName(value = "STAR_3") STAR_3("Star 3"),
    @SerializedName(value = "STAR_4") STAR_4("Star 4"),
    @SerializedName(value = "STAR_5_NO_COMPRESSION_GRAPHICS") STAR_5_NO_COMPRESSION_GRAPHICS("STAR_5_NO_COMPRESSION_GRAPHICS"),
    @SerializedName(value = "STAR_6_GRAPHICS") STAR_6_GRAPHICS("STAR_6_GRAPHICS"),
    @SerializedName(value = "STAR_7_NO_COMPRESSION") STAR_7_NO_COMPRESSION("STAR_7_NO_COMPRESSION"),
    /**
     * Gson writes and reads STAR_8 as "STAR_8_NO_COMPRESSION", so changing this annotation changes
     * how saved settings map to the constant.
     */
    @SerializedName(value = "STAR_8_NO_COMPRESSION") STAR_8("STAR_8");

    public final String nameString;

    EscPosBitmapPrintMode(String nameString) {
        this.nameString = nameString;
    }
}
