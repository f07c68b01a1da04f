/*
 * Builds the printer byte sequence for one barcode line. toBytes writes a fixed preamble, optional
 * alignment, width and height settings, the hriBelow bytes and the print command, then a type byte
 * and the barcode text as ASCII, after checking the text against the rules for that barcode type.
 * Out-of-range width or height is logged and replaced on the BarcodeLine itself, and some types
 * trim a trailing digit from it, so encoding changes the line object. Invalid text raises
 * PrintException(-2).
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.entity.BarcodeLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.exception.PrintException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

class BarcodeCommand extends PrintCommand {
    private static final String TAG = "c";
    /**
     * Read into a local once per toBytes call; a null line produces no output.
     */
    private BarcodeLine barcodeLine;
    private final static byte[] codeSetA =  new byte[] {0x7b, 0x41};
    private final static byte[] codeSetB =  new byte[] {0x7b,0x42};
    private final static byte[] codeSetC =  new byte[] {0x7b,0x43};
    /**
     * Sent unchanged before every barcode, after the size settings and before printBarcode.
     */
    private final static byte[] hriBelow = new byte[]{0x1d, 0x48,0x02};

    public BarcodeLine getBarcodeLine() {
        return barcodeLine;
    }

    public BarcodeCommand setBarcodeLine(BarcodeLine barcodeLine) {
        this.barcodeLine = barcodeLine;
        return this;
    }

    @Override
    byte[] toBytes() throws PrintException {
        BarcodeLine barcodeLine = this.barcodeLine;
        // A null line, or null or empty barcode text, returns zero bytes instead of throwing.
        if (barcodeLine == null) {
            return new byte[0];
        }
        if (barcodeLine.getBarcode() == null || "".equals(barcodeLine.getBarcode())) {
            return new byte[0];
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bout.reset();
        try {

            // Output order: init, alignment, width, height, hriBelow, printBarcode, then the type
            // byte and data.
            bout.write(PrinterCommands.barcodeInit);

            // Alignment is sent only when set; an EAlign value other than LEFT, CENTER or RIGHT
            // falls back to center in alignCommand.
            if (barcodeLine.getAlign() != null)
                bout.write(alignCommand(barcodeLine.getAlign()));

            if (barcodeLine.getWidth() != null) {
                // Width outside 2..6 is logged and overwritten with 2 on the BarcodeLine itself,
                // so width 8 sends 2 and the caller's line keeps 2 afterwards; a null width sends
                // no width command.
                if (barcodeLine.getWidth() < 2 || barcodeLine.getWidth() > 6) {
                    GLExtPrinterDebug.error(TAG, "barcode is " + barcodeLine.getBarcode() + ". width:" + barcodeLine.getWidth() + " should be >=2 && <=6");
                    barcodeLine.setWidth(2);
                }
                bout.write(PrinterCommands.setBarcodeWidth(barcodeLine.getWidth()));
            }

            if (barcodeLine.getHeight() != null) {
                // Height outside 1..255 is replaced with 162 in the same in-place way, so 0 and
                // 300 both send 162; a null height sends no height command.
                if (barcodeLine.getHeight() < 1 || barcodeLine.getHeight() > 255) {
                    GLExtPrinterDebug.error(TAG, "barcode is " + barcodeLine.getBarcode() + ". height:" + barcodeLine.getHeight() + " should be >=1 && <=255");
                    barcodeLine.setHeight(162);
                }
                bout.write(PrinterCommands.setBarcodeHeight(barcodeLine.getHeight()));
            }

            bout.write(hriBelow);
            bout.write(PrinterCommands.printBarcode);

            // Each case validates with a regular expression or with length and ASCII checks,
            // throws PrintException(-2) on mismatch, then writes a type byte followed either by a
            // length byte and the data, or by the data and a terminating 0x00.
            switch (barcodeLine.getBarCodeType()) {
                case UPC_A:
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9]{11,12}$")) {
                        GLExtPrinterDebug.error(TAG, "type:UPC_A, barcode is " + barcodeLine.getBarcode() + ". length: " + barcodeLine.getBarcode().length() + " (11<= n <=12, 48 ≤ d ≤ 57)");
                        throw new PrintException(-2);
                    }
                    bout.write(0x41);
                    // A 12-digit code loses its last digit: "123456789012" becomes "12345678901"
                    // and the output is 0x41, 11, then the 11 ASCII digits. The shortened text is
                    // stored back into the line, so a second call sees 11 digits, which still
                    // passes the check.
                    if (12 == barcodeLine.getBarcode().length()) {
                        String b = barcodeLine.getBarcode().substring(0, barcodeLine.getBarcode().length() - 1);
                        barcodeLine.setBarcode(b);
                    }
                    // ByteArrayOutputStream.write(int) keeps only the low 8 bits; every length
                    // that reaches a write like this has been limited to 255 by the checks, so it
                    // fits.
                    bout.write(barcodeLine.getBarcode().length());
                    bout.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case UPC_E:
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9]{11,12}$")) {
                        GLExtPrinterDebug.error(TAG, "type:UPC_E, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (11<= n <=12, 48 ≤ d ≤ 57)");
                        throw new PrintException(-2);
                    }
                    // UPC_E writes no length byte; the data ends with a 0x00 terminator instead,
                    // and both 11 and 12 digits are sent untrimmed.
                    bout.write(0x01);
                    bout.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    bout.write(0x00);
                    break;
                case JAN13:
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9]{12,13}$")) {
                        GLExtPrinterDebug.error(TAG, "type:JAN13, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (12 <= n <=13, 48<= d <=57)");
                        throw new PrintException(-2);
                    }
                    bout.write(0x43);
                    // As with UPC_A, a full 13-digit code is cut to 12 digits and stored back into
                    // the line.
                    if (13 == barcodeLine.getBarcode().length()) {
                        String b = barcodeLine.getBarcode().substring(0, barcodeLine.getBarcode().length() - 1);
                        barcodeLine.setBarcode(b);
                    }
                    bout.write(barcodeLine.getBarcode().length());
                    bout.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case JAN8:
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9]{7,8}$")) {
                        GLExtPrinterDebug.error(TAG, "type:JAN8, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (7<= n <= 8, 48 <= d <= 57)");
                        throw new PrintException(-2);
                    }
                    bout.write(0x44);
                    // An 8-digit code is cut to 7 digits and stored back into the line.
                    if (8 == barcodeLine.getBarcode().length()) {
                        String b = barcodeLine.getBarcode().substring(0, barcodeLine.getBarcode().length() - 1);
                        barcodeLine.setBarcode(b);
                    }
                    bout.write(barcodeLine.getBarcode().length());
                    bout.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case CODE39:
                    // Allowed: digits, capitals A-Z, whitespace and $ % + - . /, 1 to 255
                    // characters; "ABC-12" passes, lowercase "abc" throws.
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9A-Z\\s\\$%\\+\\-\\./]{1,255}$")) {
                        GLExtPrinterDebug.error(TAG, "type:CODE39, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (45 <= d <= 57, 65 <= d <= 90, d = 32,36, 37,43");
                        throw new PrintException(-2);
                    }
                    bout.write(0x45);
                    bout.write(barcodeLine.getBarcode().length());
                    bout.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case ITF:
                    // ITF also needs an even length: "1234" passes, "123" throws.
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9]{1,255}$") || barcodeLine.getBarcode().length() % 2 != 0) {
                        GLExtPrinterDebug.error(TAG, "type:ITF, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (1<= n <=255, 48<= d <=57, n % 2 == 0)");
                        throw new PrintException(-2);
                    }
                    bout.write(0x46);
                    bout.write(barcodeLine.getBarcode().length());
                    bout.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case CODABAR:
                    if (!InputValidator.checkInput(barcodeLine.getBarcode(), "^[0-9A-D\\$\\+\\-\\.\\:/]{1,255}$")) {
                        GLExtPrinterDebug.error(TAG, "type:CODABAR, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (48 <= d <= 57 65 <= d <= 68, 36, 43,45,46,47, 58)");
                        throw new PrintException(-2);
                    }
                    // Like UPC_E, CODABAR is written as type byte, data and a 0x00 terminator with
                    // no length byte; digits, A-D and $ + - . : / are accepted.
                    bout.write(0x06);
                    bout.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    bout.write(0x00);
                    break;
                case CODE93:
                    // CODE93 accepts any 7-bit ASCII text of 1 to 255 characters; isAscii rejects
                    // text such as "é".
                    if (barcodeLine.getBarcode().length() > 255
                            || barcodeLine.getBarcode().length() < 1
                            || !isAscii(barcodeLine.getBarcode())
                            ) {
                        GLExtPrinterDebug.error(TAG, "type:CODE93, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (1<= n <=255, 0<= d <= 127)");
                        throw new PrintException(-2);
                    }
                    bout.write(0x48);
                    bout.write(barcodeLine.getBarcode().length());
                    bout.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                case CODE128:
                    // CODE128 needs at least 2 characters; otherwise the rules match CODE93.
                    if(barcodeLine.getBarcode().length() > 255
                            || barcodeLine.getBarcode().length() < 2
                            || !isAscii(barcodeLine.getBarcode())
                            ){
                        GLExtPrinterDebug.error(TAG, "type:CODE128, barcode is " + barcodeLine.getBarcode() + ". length:" + barcodeLine.getBarcode().length() + " (2<= n <=255, 0<= d <= 127)");
                        throw new PrintException(-2);
                    }
                    bout.write(0x49);
                    bout.write(barcodeLine.getBarcode().length());
                    bout.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
                default:
                    // Any other type is written with type byte 0x41 and a length prefix, with no
                    // validation.
                    bout.write(0x41);
                    bout.write(barcodeLine.getBarcode().length());
                    bout.write(barcodeLine.getBarcode().getBytes(Charset.forName("ASCII")));
                    break;
            }
        } catch (IOException e) {
            // write(byte[]) is inherited from OutputStream and declares IOException, so this catch
            // is needed to compile; on failure the bytes written so far are still returned.
            e.printStackTrace();
        }
        return bout.toByteArray();
    }

    /**
     * Maps EAlign to the matching PrinterCommands alignment bytes; any other value returns the
     * center command.
     */
    private byte[] alignCommand(EAlign align) {
        switch (align) {
            case LEFT:
                return PrinterCommands.alignLeft;
            case CENTER:
                return PrinterCommands.alignCenter;
            case RIGHT:
                return PrinterCommands.alignRight;
        }
        return PrinterCommands.alignCenter;
    }

    /**
     * Encodes as UTF-8 and rejects any byte with the high bit set, which a Java byte holds as a
     * negative number; every non-ASCII character encodes to such bytes, "é" to two of them. An
     * empty string returns true.
     */
    private boolean isAscii(String s) {
        byte[] bytes = new byte[0];
        try {
            bytes = s.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] < 0 || bytes[i] > 127) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes a modulo-10 check digit: digits at odd indexes count once, digits at even indexes
     * three times, and the result is (10 - sum % 10) % 10. For "12345678901": even indexes
     * 1+3+5+7+9+1=26, times 3 is 78; odd indexes 2+4+6+8+0=20; 98 % 10 = 8, so 2 is returned.
     * Expects only digits; an empty string returns 0.
     */
    public static int getCheckValue(String barcode) {
        int sum = 0;

        char[] chars = barcode.toCharArray();

        for (int i = 1; i < chars.length; i += 2) {
            sum += chars[i] - '0';
        }

        for (int i = 0; i < chars.length; i += 2) {
            sum += 3 * (chars[i] - '0');
        }
        sum = sum % 10;
        // A sum ending in 0 gives check value 0 rather than 10.
        if (sum == 0) {
            sum = 0;
        } else {
            sum = 10 - sum;
        }
        return sum;
    }

}
