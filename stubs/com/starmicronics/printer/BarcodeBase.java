// Stand-in for a class that the StarIO-Extension command builder copy lacks in the tree (vendor SDK,
// served by no registry): written from its callers, with only the members they use.
package com.starmicronics.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

/**
 * Draws a one-dimensional barcode as one raster line of dots (1 = bar), from a module pattern
 * ('1' bar, '0' space) or a wide/narrow pattern (upper case bar, lower case space, W/w wide), and
 * keeps the human-readable text that the encoder sets.
 */
abstract class BarcodeBase {

    /** Text band height in dots, as the bitmap builder reads it. */
    static final int TEXT_HEIGHT = 24;

    /** The printable width in dots the line is centred in; 0 leaves the line at its own width. */
    private final int width;
    private final ByteArrayOutputStream dots = new ByteArrayOutputStream();
    private String text = "";

    BarcodeBase(int width) {
        this.width = width;
    }

    abstract void encode(byte[] data, Printer.BarcodeMode mode);

    void drawPattern(String pattern, int moduleWidth) {
        for (int i = 0; i < pattern.length(); i++) {
            for (int d = 0; d < moduleWidth; d++) {
                dots.write(pattern.charAt(i) == '1' ? 1 : 0);
            }
        }
    }

    void drawModuleBars(String pattern, int moduleWidth) {
        drawPattern(pattern, moduleWidth);
    }

    void drawWideNarrowBars(String pattern, int wide, int narrow) {
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            int dotsWide = Character.toUpperCase(c) == 'W' ? wide : narrow;
            for (int d = 0; d < dotsWide; d++) {
                dots.write(Character.isUpperCase(c) ? 1 : 0);
            }
        }
    }

    void drawWideNarrowPattern(String pattern, int wide, int narrow) {
        drawWideNarrowBars(pattern, wide, narrow);
    }

    void setCharacters(int[] characters) {
        StringBuilder builder = new StringBuilder();
        for (int c : characters) {
            builder.append(c < 128 ? (char) c : '*');
        }
        text = builder.toString();
    }

    void setDigits(int[] digits) {
        setCharacters(digits);
    }

    void setCodeValues(int[] values) {
        setCharacters(values);
    }

    int getBitWidth() {
        return Math.max(width, dots.size());
    }

    /** The barcode line packed eight dots a byte, most significant bit first; null if nothing was drawn. */
    byte[] getBits() {
        if (dots.size() == 0) {
            return null;
        }
        byte[] line = dots.toByteArray();
        int offset = (getBitWidth() - line.length) / 2;
        byte[] bits = new byte[(getBitWidth() + 7) / 8];
        for (int i = 0; i < line.length; i++) {
            if (line[i] != 0) {
                int x = offset + i;
                bits[x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return bits;
    }

    /** The human-readable text as TEXT_HEIGHT raster lines of the barcode's width; null without text. */
    byte[] getExtraBits() {
        if (text.isEmpty() || dots.size() == 0) {
            return null;
        }
        int lineBytes = (getBitWidth() + 7) / 8;
        Bitmap bitmap = Bitmap.createBitmap(lineBytes * 8, TEXT_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_HEIGHT - 4);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(bitmap).drawText(text, bitmap.getWidth() / 2f, TEXT_HEIGHT - 4, paint);
        byte[] bits = new byte[lineBytes * TEXT_HEIGHT];
        for (int y = 0; y < TEXT_HEIGHT; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    bits[y * lineBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return bits;
    }

    static final class Factory {

        private Factory() {
        }

        static BarcodeBase create(Printer.BarcodeType type, int width) {
            switch (type) {
                case UPCE: return new UpceBarcode(width);
                case UPCA: return new Ean13Barcode(width);
                case JAN8: return new EAN8Encoder(width);
                case JAN13: return new EAN13Encoder(width);
                case Code39: return new WideNarrowEncoder(width);
                case ITF: return new Interleaved2of5Encoder(width);
                case Code128: return new Code128Encoder(width);
                case Code93: return new Code93Encoder2(width);
                case NW7: return new Code93Encoder(width);
                default: throw new IllegalArgumentException("no bitmap encoder for " + type);
            }
        }
    }
}
