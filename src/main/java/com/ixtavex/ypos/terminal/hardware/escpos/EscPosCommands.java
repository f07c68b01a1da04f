package com.ixtavex.ypos.terminal.hardware.escpos;

/**
 * ESC/POS command bytes sent by EscPosConnection. The arrays are shared: clone one before
 * changing a byte.
 */
public final class EscPosCommands {
    /**
     * ESC t n: selects the character code table; byte 2 is set to the printer's code page.
     */
    public static final byte[] SET_CODE_PAGE_WILDCARD = {0x1B, 0x74, 0x00};

    /**
     * ESC ! n print modes: bit 3 bold, bit 4 double height, bit 5 double width.
     */
    public static final byte[] FONT_NORMAL = {0x1B, 0x21, 0x00};
    public static final byte[] FONT_BOLD = {0x1B, 0x21, 0x08};
    public static final byte[] FONT_DOUBLE_HEIGHT = {0x1B, 0x21, 0x10};
    public static final byte[] FONT_DOUBLE_WIDTH = {0x1B, 0x21, 0x20};
    public static final byte[] FONT_MAX = {0x1B, 0x21, 0x38};

    /**
     * ESC a 0: left justification.
     */
    public static final byte[] ESC_ALIGN_LEFT = {0x1B, 0x61, 0x00};

    /**
     * ESC p 0 t1 t2: a drawer kick pulse on pin 2, 50 ms on and 500 ms off.
     */
    public static final byte[] SEND_PULSE_FULL = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};

    private EscPosCommands() {
    }

    /**
     * The same array as the matching constant, so the FONT_NORMAL identity check in
     * EscPosConnection holds for the normal font.
     */
    public static byte[] getFont(FontType fontType) {
        switch (fontType) {
            case FONT_BOLD:
                return FONT_BOLD;
            case FONT_DOUBLE_HEIGHT:
                return FONT_DOUBLE_HEIGHT;
            case FONT_DOUBLE_WIDTH:
                return FONT_DOUBLE_WIDTH;
            case FONT_MAX:
                return FONT_MAX;
            default:
                return FONT_NORMAL;
        }
    }
}
