package com.ixtavex.ypos.terminal.hardware.escpos;

import com.google.gson.annotations.SerializedName;

/**
 * Text size and weight of an ESC/POS print job; EscPosCommands.getFont gives its command bytes.
 * The serialized names keep stored settings readable when constants move.
 */
public enum FontType {
    @SerializedName(value = "FONT_NORMAL") FONT_NORMAL,
    @SerializedName(value = "FONT_BOLD") FONT_BOLD,
    @SerializedName(value = "FONT_DOUBLE_HEIGHT") FONT_DOUBLE_HEIGHT,
    @SerializedName(value = "FONT_DOUBLE_WIDTH") FONT_DOUBLE_WIDTH,
    @SerializedName(value = "FONT_MAX") FONT_MAX
}
