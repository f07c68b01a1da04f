/*
 * Card data source reported by the terminal, decoded from the low bits of a mask.
 */
package ru.pelveno.terminal.protocol;

/**
 * Type of the data source.
 */
public enum EntryMode {

    MAGNETIC_STRIPE(0),

    MANUAL(1),

    CHIP(2),

    FALLBACK(3),

    CONTACTLESS_MS(4),

    CONTACTLESS_EMV(5),

    CLIENT_ID(6);

    private final int code;

    EntryMode(int code) {
        this.code = code;
    }

    /**
     * Only the low three bits count. For example, 0x0D & 0x07 = 5 gives CONTACTLESS_EMV, while 7
     * matches no constant and falls back to MAGNETIC_STRIPE.
     */
    public static EntryMode fromCode(int mask) {
        mask &= 0x07;
        for (EntryMode m: EntryMode.values()) {
            if (mask == m.code) return m;
        }
        return MAGNETIC_STRIPE;
    }
}
