// Stand-in for a class that the StarIO-Extension command builder copy lacks in the tree (vendor SDK,
// served by no registry): written from its callers, with only the members they use.
package com.starmicronics.printer;

import java.util.List;

/** Raster image commands, one dot a bit, most significant bit leftmost. */
final class CallbackPage {

    private CallbackPage() {
    }

    /** StarPRNT: ESC GS S 1 xL xH yL yH 0 data. */
    static void appendRasterStandard(List<byte[]> commands, RasterImage image, int printerWidth, boolean compress) {
        int lineBytes = lineBytes(image);
        commands.add(new byte[]{0x1b, 0x1d, 0x53, 0x01, lo(lineBytes), hi(lineBytes), lo(image.getHeight()), hi(image.getHeight()), 0x00});
        commands.add(rows(image, 0, image.getHeight()));
    }

    /** Star Line: ESC * r A, one "b n1 n2 data" a line, ESC * r B. */
    static void appendRasterAlternate(List<byte[]> commands, RasterImage image, int printerWidth, boolean compress) {
        commands.add(new byte[]{0x1b, 0x2a, 0x72, 0x41});
        appendReceipt(commands, image, printerWidth, compress);
        commands.add(new byte[]{0x1b, 0x2a, 0x72, 0x42});
    }

    /** Star Graphic (always in raster mode): one "b n1 n2 data" a line. */
    static void appendReceipt(List<byte[]> commands, RasterImage image, int type, boolean compression) {
        int lineBytes = lineBytes(image);
        for (int y = 0; y < image.getHeight(); y++) {
            commands.add(new byte[]{0x62, lo(lineBytes), hi(lineBytes)});
            commands.add(rows(image, y, 1));
        }
    }

    /** ESC/POS: GS v 0 0 xL xH yL yH data for the whole image. */
    static void appendRasterLegacy(List<byte[]> commands, RasterImage image, int np, boolean threshold) {
        appendBands(commands, image, image.getHeight());
    }

    /** ESC/POS in bands of 24 lines, for printers with a small receive buffer. */
    static void appendRasterLegacyAlternate(List<byte[]> commands, RasterImage image, int np, boolean threshold) {
        appendBands(commands, image, 24);
    }

    static void appendRasterModern(List<byte[]> commands, RasterImage image, int np, boolean barcode, boolean alternateMode) {
        appendBands(commands, image, alternateMode ? 24 : image.getHeight());
    }

    /** Star dot impact: ESC K n 0 with 8-dot columns, then a feed of 8 dots, a band at a time. */
    static void appendStandard(List<byte[]> commands, RasterImage image, int type, boolean compression) {
        int width = image.getWidth();
        for (int top = 0; top < image.getHeight(); top += 8) {
            byte[] band = new byte[width];
            for (int x = 0; x < width; x++) {
                for (int bit = 0; bit < 8 && top + bit < image.getHeight(); bit++) {
                    if (image.isDark(top + bit, x)) {
                        band[x] |= (byte) (0x80 >> bit);
                    }
                }
            }
            commands.add(new byte[]{0x1b, 0x4b, lo(width), hi(width)});
            commands.add(band);
            commands.add(new byte[]{0x1b, 0x4a, 0x08});
        }
    }

    private static void appendBands(List<byte[]> commands, RasterImage image, int bandHeight) {
        int lineBytes = lineBytes(image);
        for (int top = 0; top < image.getHeight(); top += bandHeight) {
            int lines = Math.min(bandHeight, image.getHeight() - top);
            commands.add(new byte[]{0x1d, 0x76, 0x30, 0x00, lo(lineBytes), hi(lineBytes), lo(lines), hi(lines)});
            commands.add(rows(image, top, lines));
        }
    }

    private static byte[] rows(RasterImage image, int top, int lines) {
        int lineBytes = lineBytes(image);
        byte[] data = new byte[lineBytes * lines];
        for (int y = 0; y < lines; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.isDark(top + y, x)) {
                    data[y * lineBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    private static int lineBytes(RasterImage image) {
        return (image.getWidth() + 7) / 8;
    }

    private static byte lo(int value) {
        return (byte) (value & 0xff);
    }

    private static byte hi(int value) {
        return (byte) ((value >> 8) & 0xff);
    }
}
