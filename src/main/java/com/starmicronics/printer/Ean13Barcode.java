/*
 * Encodes a number into a module string and hands it to BarcodeBase for drawing. encode checks the
 * length, adds a computed check digit and asks buildPattern for the pattern. buildPattern uses the
 * left-odd and right digit tables. encode then records the digits to print. Invalid input makes
 * encode return without drawing anything.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

class Ean13Barcode extends BarcodeBase {
    Ean13Barcode(int width) {
        super(width);
    }

    @Override
    public void encode(byte[] data, Printer.BarcodeMode barcodeMode) {
        if (data == null) {
            return;
        }

        // Only 11 or 12 input bytes are accepted. With 12, the last byte is discarded and the
        // computed check digit takes its place.
        if (data.length != 11 && data.length != 12) {
            return;
        }

        byte[] digits = new byte[12];
        System.arraycopy(data, 0, digits, 0, 11);
        digits[11] = (byte) BarcodeCheckDigit.computeCheckDigit(data, 11);

        String drawPattern = buildPattern(digits);
        if (drawPattern == null) {
            return;
        }

        // A mode missing from ModeDigitMap makes get return null, and intValue then throws.
        drawPattern(drawPattern, new ModeDigitMap(this).get(barcodeMode).intValue());

        int[] printedDigits = new int[digits.length];
        for (int i = 0; i < printedDigits.length; i++) {
            printedDigits[i] = digits[i];
        }

        setDigits(printedDigits);
    }

    // Builds the module pattern: start guard, left half, centre guard, right half, end guard.
    private static String buildPattern(byte[] data) {
        SparseArray<String> EAN_LEFT_ODD = new EanLeftOddTable();
        SparseArray<String> EAN_RIGHT = new EanRightTable();
        StringBuilder sb = new StringBuilder();
        // 3 + 6×7 + 5 + 6×7 + 3 gives 95 modules in all.
        sb.append("101");
        for (int i = 0; i < 6; i++) {
            String str = EAN_LEFT_ODD.get(data[i]);
            if (str == null) {
                return null;
            }

            sb.append(str);
        }

        sb.append("01010");
        for (int i = 6; i < 12; i++) {
            String str = EAN_RIGHT.get(data[i]);
            if (str == null) {
                return null;
            }

            sb.append(str);
        }

        sb.append("101");
        return sb.toString();
    }
}
