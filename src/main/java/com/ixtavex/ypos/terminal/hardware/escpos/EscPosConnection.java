/*
 * Prints receipts on a network ESC/POS printer over a raw TCP socket, shaping every command from
 * one EscPosSettings. connect() must run first, because every write goes through the stream it
 * opens, and closeConnect() closes and nulls the stream and socket. A text receipt sends a
 * code-page command, blank lead lines, each line with font and alignment, blank tail lines, the
 * optional cut and pulse, then a flush. A bitmap receipt uses the same frame but sends image data
 * from one of two helpers in place of the text lines. Write failures become RuntimeException,
 * except in closeConnect, which only prints them.
 */
package com.ixtavex.ypos.terminal.hardware.escpos;

import android.graphics.Bitmap;
import android.util.Log;

import com.ixtavex.ypos.terminal.common.util.AppLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.List;

public class EscPosConnection {

    private static final String LOG_TAG = "EscPosConnection";

    private final EscPosSettings settings;

    /**
     * Set by connect() even when the connection attempt fails, so closeConnect() can still close
     * an unconnected socket.
     */
    private Socket socket;

    /**
     * Null until connect() succeeds and again after closeConnect(); any print or drawer call in
     * those states fails with NullPointerException.
     */
    private OutputStream outputStream;

    public EscPosConnection(EscPosSettings settings) {
        this.settings = settings;
    }

    /**
     * Blocks for up to 10000 ms while connecting. That timeout covers only the connect, because no
     * read or write timeout is set here.
     */
    public void connect() {
        try {
            InetSocketAddress address = new InetSocketAddress(settings.hostname, settings.port);

            Log.d(LOG_TAG, "connecting to printer " + address + " ...");
            socket = new Socket();
            socket.connect(address, 10000);
            outputStream = socket.getOutputStream();
            Log.d(LOG_TAG, "connected to printer " + address);

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * The font bytes go before every line and every blank line. Passing null selects
     * EscPosCommands.FONT_NORMAL, and only that exact array lets the Aclas byte adjustment in
     * printCustom run.
     */
    public void printReceiptLines(List<String> data, byte[] font) {

        AppLogger.logDebug(LOG_TAG, "printReceiptLines " + data.size() + " lines");

        // Cloning keeps the shared template unchanged while index 2 is overwritten with the
        // configured code page.
        byte[] codePageCommand = EscPosCommands.SET_CODE_PAGE_WILDCARD.clone();
        codePageCommand[2] = settings.printerCodePage;
        sendBytes(codePageCommand);

        font = (font == null) ? EscPosCommands.FONT_NORMAL : font;
        for (int i = 0; i < settings.emptyLinesAtStart; i++) {
            printNewLine();
        }
        for (int i = 0; i < data.size(); i++) {
            printCustom(data.get(i), font, EscPosCommands.ESC_ALIGN_LEFT);
            // Pauses after indices 5, 10, 15 and so on, never after index 0. A 12-line receipt
            // pauses twice, after its 6th and 11th lines, for 240 ms in all. An interrupt is
            // printed and printing carries on.
            if (i != 0 && i % 5 == 0) {
                try {
                    AppLogger.logDebug(LOG_TAG, "Rest for 120ms after each 5 lines...");
                    Thread.sleep(120);
                    AppLogger.logDebug(LOG_TAG, "Let's go");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        for (int i = 0; i < settings.emptyLinesAtEnd; i++) {
            printNewLine();
        }

        // The cut command and optional pulse are only buffered by sendBytes; this flush is what
        // pushes them out.
        try {
            cutPaper();
            sendPulseFull(false);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * The bitmap is recycled once its data is sent, so the caller must not draw or reuse it
     * afterwards. A failure while recycling is only logged.
     */
    public void printReceiptLines(Bitmap bitmap) {
        AppLogger.logDebug(LOG_TAG, "printReceiptLines as image ");

        try {
            for (int i = 0; i < settings.emptyLinesAtStart; i++) {
                printNewLine();
            }
            if (settings.bitmapPrintMode == EscPosBitmapPrintMode.NORMAL) {
                EscPosImageHelper.printImage(bitmap, outputStream);
            } else {
                EscPosAlternativeImageHelper.INSTANCE.printImage(bitmap, outputStream, settings.bitmapPrintMode);
            }

            try {
                bitmap.recycle();
            } catch (Throwable t) {
                AppLogger.logException(t);
            }

            for (int i = 0; i < settings.emptyLinesAtEnd; i++) {
                printNewLine();
            }
            cutPaper();
            sendPulseFull(false);
            outputStream.flush();

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * openCashDrawer passes force=true, so its pulse goes out even when settings.sendPulse is off.
     */
    private void sendPulseFull(boolean force) {
        if (settings.sendPulse || force) {
            sendBytes(EscPosCommands.SEND_PULSE_FULL);
        }
    }

    /**
     * Writes font or Star font command, alignment, encoded text and a newline, then flushes, so
     * each line reaches the socket on its own. In any font type mode other than NORMAL, the size
     * argument is ignored.
     */
    private void printCustom(String msg, byte[] size, byte[] align) {

        try {
            EscPosFontTypeMode mode = settings.fontTypeMode == null ? EscPosFontTypeMode.NORMAL : settings.fontTypeMode;

            if (mode == EscPosFontTypeMode.NORMAL) {
                outputStream.write(size);
            } else {
                outputStream.write(getFontTypeCommand(mode));
            }
            outputStream.write(align);
            // An unknown javaCodePage name throws UnsupportedEncodingException, an IOException,
            // which the catch below turns into RuntimeException.
            byte[] bytes = msg.getBytes(settings.javaCodePage);

            // This compares references, not contents, so a copy of FONT_NORMAL with the same bytes
            // skips the adjustment.
            if (settings.fixAclasCp866 && (size == EscPosCommands.FONT_NORMAL)) {
                // Aclas CP866 fix: shift every byte above 200 down by one
                for (int i = 0; i < bytes.length; i++) {
                    // Masking turns the signed byte into 0–255. For example, 0xE0 is 224 and
                    // becomes 223, 201 becomes 200, and 200 itself stays as it is.
                    int cb = (bytes[i] & 0xFF);
                    if (cb > 200) {
                        bytes[i] = (byte) (bytes[i] - 1);
                    }
                }
            }

            outputStream.write(bytes);
            outputStream.write('\n');
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Any mode without a case here, NORMAL included, gets an empty array, so no font command is
     * written.
     */
    private byte[] getFontTypeCommand(EscPosFontTypeMode mode) {
        switch (mode) {
            case STAR_FONT_A:
                return new byte[]{0x1B, 0x1E, 0x46, 0x00}; // change font
            case STAR_FONT_B:
                return new byte[]{0x1B, 0x1E, 0x46, 0x01}; // change font
            case STAR_OCR_B:
                return new byte[]{0x1B, 0x1E, 0x46, 0x10}; // change font
            default:
                return new byte[0];
        }
    }

    /**
     * Does nothing unless settings.cutPaper is set. With a positive delay, the queued text is
     * flushed and the thread sleeps that many milliseconds before the cut bytes are queued.
     */
    private void cutPaper() throws IOException {
        if (settings.cutPaper) {
            if (settings.delayBeforeCut > 0) {
                outputStream.flush(); //for flush text before cut
                try {
                    Thread.sleep(settings.delayBeforeCut);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            sendBytes(getCutPaperCommand());
        }
    }

    /**
     * A null cut mode counts as NORMAL. The switch has no default branch, so NORMAL reaches the
     * return after it.
     */
    private byte[] getCutPaperCommand() {
        EscPosCutPaperMode mode = settings.cutPaperMode;
        mode = (mode == null) ? EscPosCutPaperMode.NORMAL : mode;

        switch (mode) {
            case STAR_FULL_CUT:
                return new byte[]{0x1B, 0x64, 0x00};
            case STAR_PARTIAL_CUT:
                return new byte[]{0x1B, 0x64, 0x01};

            case STAR_FULL_CUT_ALT:
                return new byte[]{0x1B, 0x64, 0x02};
            case STAR_PARTIAL_CUT_ALT:
                return new byte[]{0x1B, 0x64, 0x03};

            case STAR_FULL_CUT_2:
                return new byte[]{0x1B, 0x64, 0x30};
            case STAR_PARTIAL_CUT_2:
                return new byte[]{0x1B, 0x64, 0x31};

            case STAR_FULL_CUT_ALT_2:
                return new byte[]{0x1B, 0x64, 0x32};
            case STAR_PARTIAL_CUT_ALT_2:
                return new byte[]{0x1B, 0x64, 0x33};
        }
        return new byte[]{0x1B, 0x69}; // default cut, also used for NORMAL
    }

    /**
     * Packs one column of 24 rows starting at y into three bytes, with the top row of each group
     * of 8 in the high bit. For example, a dark pixel at row y+9 sets bit 6 (0x40) of byte 1, and
     * rows past the image end stay 0.
     */
    private byte[] collectSlice(int y, int x, int[][] img) {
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
     * Builds a row-major [height][width] array of ARGB ints, reading one pixel per call.
     */
    private int[][] getPixelsSlow(Bitmap bitImage) {
        int width = bitImage.getWidth();
        int height = bitImage.getHeight();
        int[][] result = new int[height][width];

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                result[row][col] = bitImage.getPixel(col, row);
            }
        }
        return result;
    }

    /**
     * Goes through printCustom with FONT_NORMAL, so each blank line re-sends font and alignment
     * and gets the Aclas adjustment too.
     */
    private void printNewLine() {
        printCustom(" ", EscPosCommands.FONT_NORMAL, EscPosCommands.ESC_ALIGN_LEFT);
    }

    /**
     * Queues bytes without flushing; callers flush at the end of a receipt or drawer command.
     */
    private void sendBytes(byte[] buffer) {
        try {
            outputStream.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the gap with spaces so the result is 31 characters wide. For "Tea" and "5.00", 7
     * characters, n = 24 spaces are added. When the two strings together reach 31 or more, they
     * are joined with no gap.
     */
    private String leftRightAlign(String str1, String str2) {
        String ans = str1 + str2;
        if (ans.length() < 31) {
            int n = (31 - (str1.length() + str2.length()));
            ans = str1 + new String(new char[n]).replace("\0", " ") + str2;
        }
        return ans;
    }

    /**
     * Calendar.MONTH counts from 0, so 1 is added. No field is zero-padded, so 5 March at 09:05
     * gives "5/3/2024" and "9:5".
     */
    private String[] getDateTime() {
        Calendar c = Calendar.getInstance();
        String date = c.get(Calendar.DATE) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
        String time = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
        return new String[]{date, time};
    }

    /**
     * Each field is nulled only when its close succeeds, so after a clean close a second call does
     * nothing.
     */
    public void closeConnect() {
        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
                Log.d(LOG_TAG, "output stream closed");

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (socket != null) {
            try {
                socket.close();
                socket = null;
                Log.d(LOG_TAG, "socked closed");

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null mode counts as NORMAL, which sends the forced full pulse. The Star modes send fixed
     * byte sequences instead. A flush failure is logged and then rethrown.
     */
    public void openCashDrawer() {
        EscPosOpenCashDrawerMode mode = settings.openCashDrawerMode;
        mode = (mode == null) ? EscPosOpenCashDrawerMode.NORMAL : mode;

        if (mode == EscPosOpenCashDrawerMode.NORMAL) {
            sendPulseFull(true);
        } else {
            // A mode with no case below keeps this empty array, so nothing is written before the
            // flush.
            byte[] command = new byte[0];
            switch (mode) {
                case STAR_1:
                    command = new byte[]{0x1B, 0x2A, 0x72, 0x44, 0x00, 0x00};
                    break;
                case STAR_2:
                    command = new byte[]{0x1B, 0x2A, 0x72, 0x44, 0x01, 0x00};
                    break;
                case STAR_3:
                    command = new byte[]{0x1B, 0x2A, 0x72, 0x44, 0x02, 0x00};
                    break;
                case STAR_4:
                    command = new byte[]{0x1B, 0x2A, 0x72, 0x44, 0x03, 0x00};
                    break;
                case STAR_5:
                    command = new byte[]{0x1B, 0x07, 0x0A, 0x0A, 0x07};
                    break;
                case STAR_6:
                    command = new byte[]{0x1B, 0x07, 0x0A, 0x0A, 0x1C};
                    break;
                case STAR_7:
                    command = new byte[]{0x1B, 0x07, 0x0A, 0x0A, 0x1A};
                    break;
                case STAR_8:
                    command = new byte[]{0x1B, 0x07, 0x0A, 0x0A, 0x19};
                    break;
            }
            sendBytes(command);
        }

        try {
            outputStream.flush();
        } catch (IOException e) {
            AppLogger.logException(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints only fully opaque pixels, alpha 0xFF, whose weighted brightness is under 127. Opaque
     * pure red gives 255 × 0.299 ≈ 76 and prints. Opaque 0x808080 gives 128 and is left blank, as
     * is any pixel with alpha 0xFE.
     */
    private boolean shouldPrintColor(int color) {
        return ((color >> 24) & 0xff) == 0xff //не прозрачный
                && ((color >> 16 & 0xff) * 0.299 + (color >> 8 & 0xff) * 0.587 + (color & 0xff) * 0.114) < 127;//цвет близкий к черному определяется по формуле
    }


}
