package com.ixtavex.ypos.terminal.hardware.escpos;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.ixtavex.ypos.terminal.common.util.AppLogger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Prints a bitmap as bands 24 dots tall using ESC/POS bit image mode 33; each band carries three
 * bytes per pixel column.
 */
public class EscPosImageHelper {

    private static final String LOG_TAG = "EscPosImageHelper";

    private static final byte[] CTL_LF = {0x0A}; //Print and line feed
    /**
     * Matches the band height so consecutive bands print without gaps between them.
     */
    private static final byte[] LINE_SPACE_24 = {0x1B, 0x33, 0x18}; //Sets line spacing to 24 dots
    private static final byte[] LINE_SPACE_30 = {0x1B, 0x33, 0x1E}; //30
    /**
     * Mode 33 is 24-dot double density; it must be followed by the two width bytes and then three
     * bytes per column.
     */
    private static final byte[] SELECT_BIT_IMAGE_MODE = {0x1B, 0x2A, 33};  //Select Bit Image Mode

    private static final byte[] HW_INIT = {0x1b, 0x40};            // Clear data in buffer and reset modes
    // Hardware - Cash Drawer
    private static final byte[] CD_KICK_2 = {0x1b, 0x70, 0x00};    // Sends a pulse to pin 2 [pin 5 kicker is disabled]
    private static final byte[] CD_KICK_5 = {0x1b, 0x70, 0x01};    // Sends a pulse to pin 5 [pin 2 kicker is disabled]

    // Hardware - Paper
    private static final byte[] PAPER_FULL_CUT = {0x1d, 0x56, 0x00}; // Full cut paper
    private static final byte[] PAPER_PART_CUT = {0x1d, 0x56, 0x01}; // Partial cut paper

    // Text format
    private static final byte[] TXT_NORMAL = {0x1b, 0x21, 0x00}; // Normal text
    private static final byte[] TXT_2HEIGHT = {0x1b, 0x21, 0x10}; // Double height text
    private static final byte[] TXT_2WIDTH = {0x1b, 0x21, 0x20}; // Double width text
    private static final byte[] TXT_4SQUARE = {0x1b, 0x21, 0x30}; // Quad area text
    private static final byte[] TXT_UNDERL_OFF = {0x1b, 0x2d, 0x00}; // Underline font OFF
    private static final byte[] TXT_UNDERL_ON = {0x1b, 0x2d, 0x01}; // Underline font 1-dot ON
    private static final byte[] TXT_UNDERL2_ON = {0x1b, 0x2d, 0x02}; // Underline font 2-dot ON
    private static final byte[] TXT_BOLD_OFF = {0x1b, 0x45, 0x00}; // Bold font OFF
    private static final byte[] TXT_BOLD_ON = {0x1b, 0x45, 0x01}; // Bold font ON
    private static final byte[] TXT_FONT_A = {0x1b, 0x4d, 0x00}; // Font type A
    private static final byte[] TXT_FONT_B = {0x1b, 0x4d, 0x01}; // Font type B
    private static final byte[] TXT_ALIGN_LT = {0x1b, 0x61, 0x00}; // Left justification
    private static final byte[] TXT_ALIGN_CT = {0x1b, 0x61, 0x01}; // Centering
    private static final byte[] TXT_ALIGN_RT = {0x1b, 0x61, 0x02}; // Right justification

    // Character code table
    private static final byte[] CHARCODE_PC437 = {0x1b, 0x74, 0x00}; // USA: Standard Europe
    private static final byte[] CHARCODE_JIS = {0x1b, 0x74, 0x01}; // Japanese Katakana
    private static final byte[] CHARCODE_PC850 = {0x1b, 0x74, 0x02}; // Multilingual
    private static final byte[] CHARCODE_PC860 = {0x1b, 0x74, 0x03}; // Portuguese
    private static final byte[] CHARCODE_PC863 = {0x1b, 0x74, 0x04}; // Canadian-French
    private static final byte[] CHARCODE_PC865 = {0x1b, 0x74, 0x05}; // Nordic
    private static final byte[] CHARCODE_WEU = {0x1b, 0x74, 0x06}; // Western European
    private static final byte[] CHARCODE_GREEK = {0x1b, 0x74, 0x07}; // Greek
    private static final byte[] CHARCODE_HEBREW = {0x1b, 0x74, 0x08}; // Hebrew
    private static final byte[] CHARCODE_PC1252 = {0x1b, 0x74, 0x10}; // Western European Windows Code Set
    private static final byte[] CHARCODE_PC866 = {0x1b, 0x74, 0x12}; // Cyrillic
    private static final byte[] CHARCODE_PC852 = {0x1b, 0x74, 0x13}; // Latin 2
    private static final byte[] CHARCODE_PC858 = {0x1b, 0x74, 0x14}; // Euro
    private static final byte[] CHARCODE_THAI42 = {0x1b, 0x74, 0x15}; // Thai character code 42
    private static final byte[] CHARCODE_THAI11 = {0x1b, 0x74, 0x16}; // Thai character code 11
    private static final byte[] CHARCODE_THAI13 = {0x1b, 0x74, 0x17}; // Thai character code 13
    private static final byte[] CHARCODE_THAI14 = {0x1b, 0x74, 0x18}; // Thai character code 14
    private static final byte[] CHARCODE_THAI16 = {0x1b, 0x74, 0x19}; // Thai character code 16
    private static final byte[] CHARCODE_THAI17 = {0x1b, 0x74, 0x1a}; // Thai character code 17
    private static final byte[] CHARCODE_THAI18 = {0x1b, 0x74, 0x1b}; // Thai character code 18

    // Barcode format
    private static final byte[] BARCODE_TXT_OFF = {0x1d, 0x48, 0x00}; // HRI barcode chars OFF
    private static final byte[] BARCODE_TXT_ABV = {0x1d, 0x48, 0x01}; // HRI barcode chars above
    private static final byte[] BARCODE_TXT_BLW = {0x1d, 0x48, 0x02}; // HRI barcode chars below
    private static final byte[] BARCODE_TXT_BTH = {0x1d, 0x48, 0x03}; // HRI barcode chars both above and below
    private static final byte[] BARCODE_FONT_A = {0x1d, 0x66, 0x00}; // Font type A for HRI barcode chars
    private static final byte[] BARCODE_FONT_B = {0x1d, 0x66, 0x01}; // Font type B for HRI barcode chars
    private static final byte[] BARCODE_HEIGHT = {0x1d, 0x68, 0x64}; // Barcode Height [1-255]
    private static final byte[] BARCODE_WIDTH = {0x1d, 0x77, 0x03}; // Barcode Width  [2-6]
    private static final byte[] BARCODE_UPC_A = {0x1d, 0x6b, 0x00}; // Barcode type UPC-A
    private static final byte[] BARCODE_UPC_E = {0x1d, 0x6b, 0x01}; // Barcode type UPC-E
    private static final byte[] BARCODE_EAN13 = {0x1d, 0x6b, 0x02}; // Barcode type EAN13
    private static final byte[] BARCODE_EAN8 = {0x1d, 0x6b, 0x03}; // Barcode type EAN8
    private static final byte[] BARCODE_CODE39 = {0x1d, 0x6b, 0x04}; // Barcode type CODE39
    private static final byte[] BARCODE_ITF = {0x1d, 0x6b, 0x05}; // Barcode type ITF
    private static final byte[] BARCODE_NW7 = {0x1d, 0x6b, 0x06}; // Barcode type NW7

    // Printing Density
    private static final byte[] PD_N50 = {0x1d, 0x7c, 0x00}; // Printing Density -50%
    private static final byte[] PD_N37 = {0x1d, 0x7c, 0x01}; // Printing Density -37.5%
    private static final byte[] PD_N25 = {0x1d, 0x7c, 0x02}; // Printing Density -25%
    private static final byte[] PD_N12 = {0x1d, 0x7c, 0x03}; // Printing Density -12.5%
    private static final byte[] PD_0 = {0x1d, 0x7c, 0x04}; // Printing Density  0%
    private static final byte[] PD_P50 = {0x1d, 0x7c, 0x08}; // Printing Density +50%
    private static final byte[] PD_P37 = {0x1d, 0x7c, 0x07}; // Printing Density +37.5%
    private static final byte[] PD_P25 = {0x1d, 0x7c, 0x06}; // Printing Density +25%
    private static final byte[] PD_P12 = {0x1d, 0x7c, 0x05}; // Printing Density +12.5%


    /**
     * Writes straight to the given stream without flushing. An image of height zero sends only the
     * trailing line feed and the 30-dot spacing.
     */
    public static void printImage(Bitmap bitmap, OutputStream outputStream) throws IOException {
        long time = SystemClock.elapsedRealtime();
        int[][] pixels = Image.getPixelsSlow(bitmap);
        AppLogger.logDebug(LOG_TAG, "bitmap print slow pixels " + (SystemClock.elapsedRealtime() - time));
        time = SystemClock.elapsedRealtime();

        long calcTime = 0;
        int amount = 0;
        for (int y = 0; y < pixels.length; y += 24) {
            // Each band of 24 rows is sent as one bit image line
            outputStream.write(LINE_SPACE_24);
            outputStream.write(SELECT_BIT_IMAGE_MODE);

            // Width in dots as low byte then high byte: 576 pixels gives 0x40, 0x02. Widths above
            // 65535 lose their upper bits.
            byte[] row_bytes = {(byte) (pixels[y].length & 0xff),
                    (byte) ((pixels[y].length & 0xff00) >> 8)};
            outputStream.write(row_bytes);

            for (int x = 0; x < pixels[y].length; x++) {
                byte[] slice = Image.recollectSlice(y, x, pixels);
                // amount totals three bytes per column per band; a 576x100 image has 5 bands and
                // sends 8640 bytes of image data.
                amount += slice.length;
                outputStream.write(slice);
            }

            // Line feed ends the band
            outputStream.write(CTL_LF);
        }

        // Extra line feed after the image
        outputStream.write(CTL_LF);

        // Restore line spacing to 30 dots
        outputStream.write(LINE_SPACE_30);
        AppLogger.logDebug(LOG_TAG, "bitmap print send bytes time " + (SystemClock.elapsedRealtime() - time) + " amount " + amount + " calcTime " + calcTime);
    }

    public static class Image {

        /**
         * Reads one row per getPixels call into result[row], giving ARGB ints indexed [row][col].
         */
        public static int[][] getPixelsSlow(Bitmap image) {
            int imgWidth = image.getWidth();
            int imgHeight = image.getHeight();
            AppLogger.logDebug(LOG_TAG, "getPixelsSlow w " + imgWidth + " h " + imgHeight);

            int[][] result = new int[imgHeight][imgWidth];
            for (int row = 0; row < imgHeight; row++) {
                image.getPixels(result[row], 0, imgWidth, 0, row, imgWidth, 1);
            }
            return result;
        }

        /**
         * Packs the 24 pixels of column x starting at row y into three bytes, top pixel in bit 7
         * of each byte. Rows past the image bottom stay unprinted: for a 100-row image the band at
         * y=96 only sets the top 4 bits of the first byte. Expects a non-empty img and x within
         * the row width.
         */
        public static byte[] recollectSlice(int y, int x, int[][] img) {
            byte[] slices = new byte[]{0, 0, 0};
            for (int yy = y, i = 0; yy < y + 24 && i < 3; yy += 8, i++) {
                byte slice = 0;
                for (int b = 0; b < 8; b++) {
                    int yyy = yy + b;
                    if (yyy >= img.length) {
                        continue;
                    }
                    int color = img[yyy][x];
                    boolean v = shouldPrintColor(color);
                    slice |= (byte) ((v ? 1 : 0) << (7 - b));
                }
                slices[i] = slice;
            }
            return slices;
        }

        /**
         * A pixel prints only when fully opaque and its weighted luma is below 127: grey 0x7E7E7E
         * (126) prints, 0x808080 (128) does not, and half-transparent black never prints.
         */
        private static boolean shouldPrintColor(int color) {
            return ((color >> 24) & 0xff) == 0xff //не прозрачный
                    && ((color >> 16 & 0xff) * 0.299 + (color >> 8 & 0xff) * 0.587 + (color & 0xff) * 0.114) < 127;//цвет близкий к черному определяется по формуле
        }

    }
}
