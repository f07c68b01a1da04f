// Stand-in for the PAX GL external printer library (vendor SDK, served by no registry): written from
// its callers in this tree, with only the members they use.
package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

/** ESC/POS commands of the external printer. */
final class PrinterCommands {
    static final byte[] alignLeft = {0x1b, 0x61, 0x00};
    static final byte[] alignCenter = {0x1b, 0x61, 0x01};
    static final byte[] alignRight = {0x1b, 0x61, 0x02};
    /** ESC @: reset before a barcode. */
    static final byte[] barcodeInit = {0x1b, 0x40};
    /** GS k: the barcode type byte and data follow. */
    static final byte[] printBarcode = {0x1d, 0x6b};
    /** DLE EOT 1: one status byte comes back. */
    static final byte[] queryStatus = {0x10, 0x04, 0x01};

    private PrinterCommands() {
    }

    static byte[] setBarcodeWidth(int width) {
        return new byte[]{0x1d, 0x77, (byte) width};
    }

    static byte[] setBarcodeHeight(int height) {
        return new byte[]{0x1d, 0x68, (byte) height};
    }

    /** The bitmap as rows of widthBytes bytes, one bit a dot, dark (luminance under 128) set. */
    static byte[] getImageData(Bitmap bitmap, int widthBytes) {
        int height = bitmap.getHeight();
        byte[] data = new byte[widthBytes * height];
        int[] row = new int[bitmap.getWidth()];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            for (int x = 0; x < row.length; x++) {
                int grey = (int) (Color.red(row[x]) * 0.299 + Color.green(row[x]) * 0.587 + Color.blue(row[x]) * 0.114);
                if (Color.alpha(row[x]) != 0 && grey < 128) {
                    data[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    /** GS v 0 m xL xH yL yH data. */
    static byte[] printBitmapData(byte[] data, int mode, int width1, int width2, int height1, int height2) {
        byte[] command = new byte[8 + data.length];
        byte[] header = {0x1d, 0x76, 0x30, (byte) mode, (byte) width1, (byte) width2, (byte) height1, (byte) height2};
        System.arraycopy(header, 0, command, 0, header.length);
        System.arraycopy(data, 0, command, header.length, data.length);
        return command;
    }
}
