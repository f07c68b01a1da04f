/*
 * Pads with spaces using String.format, never truncating: padLeft right-aligns, padRight
 * left-aligns, and padCenter left-pads to about the middle.
 */
package com.ixtavex.ypos.terminal.hardware.receipt;

public class TextPadding {

    public static String padLeft(String s, int n) {
        return String.format("%" + n + "s", s);
    }

    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    public static String padCenter(String s, int n) {
        if (s.length() >= n)
            return s;
        return String.format("%1$" + (s.length() + (n - s.length()) / 2) + "s", s);
    }
}
