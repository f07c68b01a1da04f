/*
 * Maps an integer index onto a fixed cycle of ten ARGB colors, either opaque or with a 0x66 alpha
 * byte, and applies that same alpha to any color. Both tables are built together on the first call
 * and reused after that.
 */
package com.ixtavex.ypos.terminal.common.util;

public class ColorPalette {
    private static int[] palette;
    private static int[] paletteAlpha;

    public static int colorAt(int index, boolean withAlpha) {
        if (palette == null) {
            palette = new int[] {
                    0xffffcdd2,
                    0xffe1bee7,
                    0xffc5cae9,
                    0xffb3e5fc,
                    0xffb2dfdb,
                    0xffdcedc8,
                    0xfffff9c4,
                    0xffffe0b2,
                    0xffffccbc,
                    0xffd7ccc8
            };
            // Each entry keeps the low 24 bits of the matching opaque entry and changes only the
            // alpha byte, to the same 0x66 that withAlpha sets.
            paletteAlpha = new int[] {
                    0x66ffcdd2,
                    0x66e1bee7,
                    0x66c5cae9,
                    0x66b3e5fc,
                    0x66b2dfdb,
                    0x66dcedc8,
                    0x66fff9c4,
                    0x66ffe0b2,
                    0x66ffccbc,
                    0x66d7ccc8
            };
        }

        // Indices cycle through the ten entries, so index 13 picks entry 3.
        final int wrappedIndex = index % palette.length;
        return withAlpha ? paletteAlpha[wrappedIndex] : palette[wrappedIndex];
    }

    public static int withAlpha(int color) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, 0x66);
    }
}
