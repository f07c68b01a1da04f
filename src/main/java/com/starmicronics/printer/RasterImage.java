/*
 * Converts an Android bitmap into a padded grid of colours that callers query one dot at a time
 * through isDark. The constructor scales the source, copies its pixels into the grid in the order
 * the rotation selects, then optionally dithers. Dithering rewrites every in-bounds cell as opaque
 * black or white, so isDark then depends only on that result. In the default rotation the grid is
 * transposed against the scaled bitmap, and width and height describe the grid, not the bitmap.
 */
package com.starmicronics.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

class RasterImage {
    /**
     * Indexed as pixels[y][x] with y below height and x below width; isDark passes its x argument
     * as the first index.
     */
    private int[][] pixels;
    private int width;
    private int height;

    public RasterImage(Bitmap source, boolean dither, int maxWidth, boolean grayImage, Printer.PrintRotation rotation) {
        Bitmap resize;
        int size;

        // maxWidth of zero or less keeps the source size. For example, a 400x300 source with
        // maxWidth 576 and no rotation becomes 576x432 when grayImage is true, but 576x300,
        // stretched on one axis only, when it is false.
        switch (rotation) {
            case Right90:
            case Left90:
                size = maxWidth <= 0 ? source.getHeight() : maxWidth;

                if (grayImage == true) {
                    resize = Bitmap.createScaledBitmap(source, source.getWidth() * size / source.getHeight(), size, false);
                } else {
                    resize = Bitmap.createScaledBitmap(source, source.getWidth(), size, false);
                }
                break;

            default:
                size = maxWidth <= 0 ? source.getWidth() : maxWidth;

                if (grayImage == true) {
                    resize = Bitmap.createScaledBitmap(source, size, source.getHeight() * size / source.getWidth(), false);
                } else {
                    resize = Bitmap.createScaledBitmap(source, size, source.getHeight(), false);
                }
                break;
        }

        // Rotate180 and the default swap the scaled bitmap's dimensions, so 576x432 gives width
        // 432 and height 576.
        switch (rotation) {
            case Right90:
            case Left90:
                this.width   = resize.getWidth();
                this.height  = resize.getHeight();
                break;

            default:
                this.width   = resize.getHeight();
                this.height  = resize.getWidth();
                break;
        }

        // The seven extra rows and columns stay 0, whose alpha is 0, so isDark reports them as not
        // dark and reads up to seven past either bound stay in range.
        pixels = new int[this.height + 7][this.width + 7];

        int[] arrayPixel = new int[this.width * this.height];

        resize.getPixels(arrayPixel, 0, resize.getWidth(), 0, 0, resize.getWidth(), resize.getHeight());

        switch (rotation) {
            case Right90:
                for (int x = 0 ; x < this.width ; x++) {
                    for (int y = 0 ; y < this.height ; y++) {
                        // Reads source column x at row (bitmap height - 1 - y).
                        pixels[y][x] = arrayPixel[x + (resize.getHeight() - 1 - y) * resize.getWidth()];
                    }
                }
                break;

            case Left90:
                for (int x = 0 ; x < this.width ; x++) {
                    for (int y = 0 ; y < this.height ; y++) {
                        // Reads source row y at column (bitmap width - 1 - x).
                        pixels[y][x] = arrayPixel[resize.getWidth() * y + (resize.getWidth() - 1 - x)];
                    }
                }
                break;

            case Rotate180:
                // Walks the source backwards, so the cell at [y][x] gets source row (H-1-x),
                // column (W-1-y).
                int pointer = (resize.getWidth() * resize.getHeight()) - 1;

                for (int x = 0 ; x < this.width ; x++) {
                    for (int y = 0 ; y < this.height ; y++) {
                        pixels[y][x] = arrayPixel[pointer--];
                    }
                }
                break;

            default:
                for (int x = 0 ; x < this.width ; x++) {
                    for (int y = 0 ; y < this.height ; y++) {
                        // this.height equals the bitmap width here, so y picks the source column
                        // and x the source row.
                        pixels[y][x] = arrayPixel[y + x * this.height];
                    }
                }
                break;
        }

        // Dithering must follow the copy because it reads the copied colours through getGrayLevel.
        if (dither == true) {
            dither();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    boolean isDark(int x, int y) {
        int color = pixels[x][y];

        // Transparent cells, including the padding, count as white.
        if (Color.alpha(color) == 0) {
            return false;
        }

        // gray level (all components are the same in gray)
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3 < 127;
    }

    // Bi-directional Floyd-Steinberg dithering
    private void dither() {
        // Holds accumulated darkness rather than brightness; 255 or more sets a dot black.
        int[][] error = new int[height][width];

        for (int x = 0; x < width; ++x) {
            // Even columns scan y upward and odd columns downward, so error spreads along the
            // direction of travel.
            if ((x & 1) == 0) {
                for (int y = 0; y < height; ++y) {
                    error[y][x] += 255 - getGrayLevel(y, x);

                    if (error[y][x] >= 255) {
                        pixels[y][x] = Color.BLACK;
                        error[y][x] -= 255;
                    } else {
                        pixels[y][x] = Color.WHITE;
                    }

                    // Integer division drops the remainder. For example, gray 128 gives darkness
                    // 127, the dot stays white, and err 7 sends 49 ahead, 35 to the next column,
                    // 21 to the trailing diagonal and 7 to the leading diagonal.
                    int err = error[y][x] / 16;

                    if (y + 1 < height) {
                        error[y + 1][x] += err * 7;
                    }

                    if (x + 1 < width) {
                        error[y][x + 1] += err * 5;

                        if (y > 0) {
                            error[y - 1][x + 1] += err * 3;
                        }
                        if (y + 1 < height) {
                            error[y + 1][x + 1] += err * 1;
                        }
                    }
                }
            } else {
                for (int y = height - 1; y >= 0; --y) {
                    error[y][x] += 255 - getGrayLevel(y, x);

                    if (error[y][x] >= 255) {
                        pixels[y][x] = Color.BLACK;
                        error[y][x] -= 255;
                    } else {
                        pixels[y][x] = Color.WHITE;
                    }

                    int err = error[y][x] / 16;

                    if (y > 0) {
                        error[y - 1][x] += err * 7;
                    }

                    if (x + 1 < width) {
                        error[y][x + 1] += err * 5;

                        if (y + 1 < height) {
                            error[y + 1][x + 1] += err * 3;
                        }
                        if (y > 0) {
                            error[y - 1][x + 1] += err * 1;
                        }
                    }
                }
            }
        }
    }

    private int getGrayLevel(int y, int x) {
        int color = pixels[y][x];

        // Transparent pixels count as full white, so they add no darkness to the dither error.
        if (Color.alpha(color) == 0) {
            return 255;
        }

        // The average is scaled by 1.5 and capped, so an average of 100 gives 150 and anything
        // from 170 up gives 255. This lightens dithered output compared with isDark's plain
        // threshold.
        int componentSum = 0;

        componentSum += Color.red(color);
        componentSum += Color.green(color);
        componentSum += Color.blue(color);

        // gray level (all components are the same in gray)
        float gray = (float)(componentSum / 3.0);

        // increase brightness
        int level = (int)(gray * 1.5f);

        // set upper limit
        if (level > 255) {
            level = 255;
        }

        return level;
    }
}
