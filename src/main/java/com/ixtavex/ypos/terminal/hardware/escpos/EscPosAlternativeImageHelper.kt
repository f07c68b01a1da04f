/*
 * Converts an Android Bitmap into column bit-image data and writes it to an output stream.
 * printImage first copies every pixel through Image.getPixelsSlow into a row-major ARGB array. It
 * then walks that array in bands of 24 rows, and for each band writes the line spacing, a header
 * chosen by the print mode, a two-byte column count, and three bytes per column built by
 * Image.recollectSlice. The four mode branches differ only in the header bytes sent before the
 * column count. Timings and the number of data bytes sent are logged through AppLogger.
 */
package com.ixtavex.ypos.terminal.hardware.escpos

import android.graphics.Bitmap
import com.ixtavex.ypos.terminal.common.util.AppLogger
import java.io.OutputStream

/**
 * Specific knowledge of how to draw images.
 */
object EscPosAlternativeImageHelper {
    private var LOG_TAG: String = "EscPosAlternativeImageHelper"

    /**
     * Written after every band and once more after the last band.
     */
    private val CTL_LF = byteArrayOf(10)

    /** set 30 dots line spacing */
    private val LINE_SPACE_30 = byteArrayOf(0x1B, 0x33, 30)
    /**
     * Header sent before the column count in the STAR_1, STAR_2 and STAR_3 branches; only STAR_1
     * follows it with RASTER_PAGE_LENGTH, and only STAR_3 follows it with RASTER_TOP_MARGIN and
     * RASTER_COLOR.
     */
    private val SELECT_BIT_IMAGE_MODE = byteArrayOf(27, 42, 72)
    private val RASTER_PAGE_LENGTH = byteArrayOf(0x1b, 0x2a, 0x48, 0x32, 0x00)
    private val RASTER_TOP_MARGIN = byteArrayOf(0x1b, 0x2a, 0x48, 0x36, 0x00)
    private val RASTER_COLOR = byteArrayOf(0x1b, 0x2a, 0x48, 0x4b, 0x00)

    /** bit image mode command used by the default printing mode */
    var SELECT_BIT_IMAGE_MODE_SO = byteArrayOf(0x1B, 0x2A, 0x21, 0x7F, 0x03)

    /**
     * Prints a Bitmap image to the printer.
     *
     * @param image     the Bitmap to print.
     * @param outStream stream to output ESC/POS program to.
     * @param mode      printing mode.
     *
     * @throws java.io.IOException in case of I/O errors.
     */
    @Throws(java.io.IOException::class)
    fun printImage(image: Bitmap, outStream: OutputStream, mode: EscPosBitmapPrintMode) {
        // Chooses the header sequence by mode; any mode other than the three STAR values falls
        // through to the final branch, which uses SELECT_BIT_IMAGE_MODE_SO.
        if (mode == EscPosBitmapPrintMode.STAR_1) {
            val t0 = android.os.SystemClock.elapsedRealtime()
            // The whole bitmap is held in memory as ints before anything is written, e.g. 384,000
            // values for a 384 × 1000 image.
            val img = Image.getPixelsSlow(image)
            val t1 = android.os.SystemClock.elapsedRealtime()

            AppLogger.logDebug(
                LOG_TAG,
                "bitmap print slow pixels " + (t1 - t0)
            )

            val t2 = android.os.SystemClock.elapsedRealtime()
            var bytes = 0
            var i = 0
            // Each pass handles a 24-row band starting at row i; a height of 100 gives bands at 0,
            // 24, 48, 72 and 96, and the last holds only 4 real rows, with the missing rows sent
            // as zero bits by recollectSlice.
            while (i < img.size) {
                outStream.write(LINE_SPACE_30)
                outStream.write(SELECT_BIT_IMAGE_MODE)
                outStream.write(RASTER_PAGE_LENGTH)
                // Sends the low byte and then the high byte of the image width (img[i].size, which
                // is the same for every row); a width of 384 gives 0x80 then 0x01.
                outStream.write(
                    byteArrayOf(
                        ((img[i].size) and 0xff).toByte(),
                        ((img[i].size) shr 8 and 0xff).toByte()
                    )
                )
                // Writes one three-byte slice per column, so each band sends 3 × width data bytes,
                // e.g. 1152 for a width of 384; bytes accumulates these for the log.
                for (j in img[i].indices) {
                    val chunk = Image.recollectSlice(i, j, img)
                    bytes += chunk.size
                    outStream.write(chunk)
                }
                outStream.write(CTL_LF)
                i += 24
            }
            // After the last band, one more line feed is written and the 30-dot line spacing is
            // sent again.
            outStream.write(CTL_LF)
            outStream.write(LINE_SPACE_30)
            val t3 = android.os.SystemClock.elapsedRealtime()
            val calcTime = t3 - t2
            AppLogger.logDebug(
                LOG_TAG,
                "bitmap print send bytes time " + (t3 - t2) + " amount " + bytes + " calcTime " + (t3 - t2 - calcTime)
            )
        } else if (mode == EscPosBitmapPrintMode.STAR_2) {
            val t0 = android.os.SystemClock.elapsedRealtime()
            val img = Image.getPixelsSlow(image)
            val t1 = android.os.SystemClock.elapsedRealtime()

            AppLogger.logDebug(
                LOG_TAG,
                "bitmap print slow pixels " + (t1 - t0)
            )

            val t2 = android.os.SystemClock.elapsedRealtime()
            var bytes = 0
            var i = 0
            while (i < img.size) {
                outStream.write(LINE_SPACE_30)
                outStream.write(SELECT_BIT_IMAGE_MODE)
                // Unlike STAR_1, no RASTER_PAGE_LENGTH is sent between the mode header and the
                // column count.
                outStream.write(
                    byteArrayOf(
                        ((img[i].size) and 0xff).toByte(),
                        ((img[i].size) shr 8 and 0xff).toByte()
                    )
                )
                for (j in img[i].indices) {
                    val chunk = Image.recollectSlice(i, j, img)
                    bytes += chunk.size
                    outStream.write(chunk)
                }
                outStream.write(CTL_LF)
                i += 24
            }
            outStream.write(CTL_LF)
            outStream.write(LINE_SPACE_30)
            val t3 = android.os.SystemClock.elapsedRealtime()
            val calcTime = t3 - t2
            AppLogger.logDebug(
                LOG_TAG,
                "bitmap print send bytes time " + (t3 - t2) + " amount " + bytes + " calcTime " + (t3 - t2 - calcTime)
            )

        } else if (mode == EscPosBitmapPrintMode.STAR_3) {
            val t0 = android.os.SystemClock.elapsedRealtime()
            val img = Image.getPixelsSlow(image)
            val t1 = android.os.SystemClock.elapsedRealtime()

            AppLogger.logDebug(
                LOG_TAG,
                "bitmap print slow pixels " + (t1 - t0)
            )

            val t2 = android.os.SystemClock.elapsedRealtime()
            var bytes = 0
            var i = 0
            while (i < img.size) {
                outStream.write(LINE_SPACE_30)
                outStream.write(SELECT_BIT_IMAGE_MODE)
                // STAR_3 sends RASTER_TOP_MARGIN and RASTER_COLOR after the mode header, in place
                // of the page length.
                outStream.write(RASTER_TOP_MARGIN)
                outStream.write(RASTER_COLOR)
                outStream.write(
                    byteArrayOf(
                        ((img[i].size) and 0xff).toByte(),
                        ((img[i].size) shr 8 and 0xff).toByte()
                    )
                )
                for (j in img[i].indices) {
                    val chunk = Image.recollectSlice(i, j, img)
                    bytes += chunk.size
                    outStream.write(chunk)
                }
                outStream.write(CTL_LF)
                i += 24
            }
            outStream.write(CTL_LF)
            outStream.write(LINE_SPACE_30)
            val t3 = android.os.SystemClock.elapsedRealtime()
            val calcTime = t3 - t2
            AppLogger.logDebug(
                LOG_TAG,
                "bitmap print send bytes time " + (t3 - t2) + " amount " + bytes + " calcTime " + (t3 - t2 - calcTime)
            )

        } else {
            val t0 = android.os.SystemClock.elapsedRealtime()
            val img = Image.getPixelsSlow(image)
            val t1 = android.os.SystemClock.elapsedRealtime()

            AppLogger.logDebug(
                LOG_TAG,
                "bitmap print slow pixels " + (t1 - t0)
            )

            val t2 = android.os.SystemClock.elapsedRealtime()
            var bytes = 0

            var i = 0
            while (i < img.size) {
                outStream.write(LINE_SPACE_30)
                // Only this default branch uses the replaceable SELECT_BIT_IMAGE_MODE_SO header.
                outStream.write(SELECT_BIT_IMAGE_MODE_SO)
                outStream.write(
                    byteArrayOf(
                        ((img[i].size) and 0xff).toByte(),
                        ((img[i].size) shr 8 and 0xff).toByte()
                    )
                )

                for (j in img[i].indices) {
                    val chunk = Image.recollectSlice(i, j, img)
                    bytes += chunk.size

                    outStream.write(chunk)
                }
                outStream.write(CTL_LF)
                i += 24
            }
            outStream.write(CTL_LF)
            outStream.write(LINE_SPACE_30)
            val t3 = android.os.SystemClock.elapsedRealtime()
            val calcTime = t3 - t2
            AppLogger.logDebug(
                LOG_TAG,
                "bitmap print send bytes time " + (t3 - t2) + " amount " + bytes + " calcTime " + (t3 - t2 - calcTime)
            )

        }
    }


    /**
     * Pixel-reading and bit-packing helpers called by every branch of printImage.
     */
    internal object Image {
        /**
         * Builds the three bytes of a 24-dot vertical slice of column `j`, starting at row `i`.
         * Rows beyond the raster's height are skipped.
         *
         * @param i   first row of the slice
         * @param j   column of the slice
         * @param img raster from `getPixelsSlow(image)`
         * @return the three bytes of the slice
         */
        fun recollectSlice(i: Int, j: Int, img: Array<IntArray>): ByteArray {
            // Starts at zero, so a byte whose rows all lie below the image stays 0.
            val slices = byteArrayOf(0, 0, 0)

            var h = 0
            var k = i
            // Packs rows i through i+23 into three bytes of 8 rows each: byte 0 takes rows i..i+7,
            // byte 1 takes rows i+8..i+15, and byte 2 takes rows i+16..i+23.
            while (k < i + 24 && h < 3) {
                var slice: Byte = 0
                for (r in 0..8 - 1) {
                    // Rows past the bottom edge are skipped; with a height of 30 and i = 24, only
                    // rows 24 to 29 are read and every later bit and byte stays 0.
                    if (k + r < img.size) {
                        val color : Int  = img[k + r][j]
                        // As EscPosImageHelper: an opaque pixel whose weighted luma is below 127 prints.
                        val dot = if ((color ushr 24) == 0xff && ((color shr 16 and 0xff) * 0.299 + (color shr 8 and 0xff) * 0.587 + (color and 0xff) * 0.114) < 127) 1 else 0
                        // The top row of each group goes to the most significant bit, so r = 0
                        // sets 0x80 and r = 7 sets 0x01. Opaque pure red (0xFFFF0000) has a luma
                        // of 255 × 0.299 ≈ 76 and prints, while any pixel whose alpha is not 0xff
                        // stays blank.
                        slice = (slice.toInt() or (dot shl (7 - r))).toByte()
                    }
                }

                slices[h] = slice
                k += 8
                h++
            }
            return slices
        }

        /**
         * Reads the bitmap row by row into an array of ARGB pixels indexed as `img[y][x]`.
         *
         * @param image the Bitmap to read
         * @return the pixels of the bitmap
         */
        fun getPixelsSlow(image: Bitmap): Array<IntArray> {
            val w = image.width
            val h = image.height

            AppLogger.logDebug(LOG_TAG, "getPixelsSlow w $w h $h")

            val img = Array(h) { IntArray(w) }
            for (y in 0 until h) {
                // Copies one row per call; a stride of w and a height of 1 place row y into
                // img[y], starting at index 0.
                image.getPixels(img[y], 0, w, 0, y, w, 1)
            }
            return img
        }
    }

}
