/*
 * Cuts a bitmap into horizontal strips for printing. Each strip starts at sliceHeight rows and,
 * while more rows remain than that, grows one row at a time until the row just below it is blank,
 * the bitmap ends, or the strip reaches maxHeight rows. The last strip takes the remaining rows,
 * and when no strip is produced the original bitmap is returned as the only element.
 */
package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;

import java.util.ArrayList;

class BitmapSlicer {

    /**
     * Upper bound on a strip that is growing in search of a blank row.
     */
    private static int maxHeight = 4800;
    public static int sliceHeight = 200;

    public static ArrayList<Bitmap> getCutBitmap(Bitmap bitmap) {
        int cutHeight = sliceHeight;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int offsetY = 0;
        ArrayList<Bitmap> bitmaps = new ArrayList<>();

        int[] pixels = new int[width];

        //step 1: cut
        while (height > 0) {
            if (height > cutHeight) {
                // grow the slice until the row below it is blank
                boolean blankRow = false;
                while (!blankRow) {
                    int row = offsetY + cutHeight;
                    // When the row to test lies past the last row, the strip takes everything
                    // left.
                    if (row + 1 > bitmap.getHeight()) {
                        cutHeight = bitmap.getHeight() - offsetY;
                        break;
                    }
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, row, bitmap.getWidth(), 1);

                    for (int i = 0; i < pixels.length; i++) {
                        // Luminance with weights 0.299, 0.587 and 0.114 on red, green and blue,
                        // ignoring alpha; any pixel below 128, such as black at 0, makes the row
                        // non-blank, while white gives 255.
                        int grey = (int) (((0xff0000 & pixels[i]) >> 16) * 0.299
                                + ((0xff00 & pixels[i]) >> 8) * 0.587
                                + (0xff & pixels[i]) * 0.114);

                        if (grey < 128) {
                            blankRow = false;
                            break;
                        }
                        blankRow = true;
                    }
                    if (blankRow || row >= bitmap.getHeight() || cutHeight >= maxHeight) {
                        break;
                    }
                    cutHeight++;
                }

                bitmaps.add(Bitmap.createBitmap(bitmap, 0, offsetY, bitmap.getWidth(), cutHeight));

            } else {
                bitmaps.add(Bitmap.createBitmap(bitmap, 0, offsetY, bitmap.getWidth(), height));
            }
            // In a 450-row image with blank rows 200 and 400, strips are rows 0-199 and 200-399,
            // then the 50 rows left form the last strip.
            offsetY += cutHeight;
            height -= cutHeight;
            cutHeight = sliceHeight;
        }

        // Reached only when the loop produced nothing; the input itself is then the single
        // element.
        if (bitmaps.size() == 0) {
            bitmaps.add(bitmap);
        }

        return bitmaps;
    }

}
