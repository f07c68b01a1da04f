package com.ixtavex.ypos.terminal.common.misc;

/**
 * The extras of a dialog option: the look of its bottom panel button (1 accent, 2 inverted
 * accent, others plain).
 */
public class DialogExtras {
    public final int type;

    public DialogExtras(int type) {
        this.type = type;
    }

    /** An option that stands apart from the others: the inverted accent button. */
    public static DialogExtras create() {
        return new DialogExtras(2);
    }
}
