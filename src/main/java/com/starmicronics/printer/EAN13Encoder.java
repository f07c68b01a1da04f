/*
 * Builds a 95-module EAN-13 bar pattern from 12 or 13 digit characters and hands it to
 * BarcodeBase. encode sets the check digit, and toBarPattern turns the digits into '0'/'1' module
 * strings framed by guard patterns. drawModuleBars then draws the pattern at the module width that
 * EAN13ModuleWidths picks for the mode. Finally the 13 characters, check digit included, are
 * passed to setCharacters.
 */
package com.starmicronics.printer;

import android.util.SparseArray;
import android.util.SparseIntArray;

class EAN13Encoder extends BarcodeBase {
    EAN13Encoder(int width) {
        super(width);
    }

    @Override
    public void encode(byte[] original, Printer.BarcodeMode mode) {
        if (original == null || (original.length != 12 && original.length != 13)) {
            return;
        }
        // Only the first 12 digits are kept. A 13th input digit is ignored and always replaced by
        // the computed check digit.
        byte[] data = new byte[13];
        System.arraycopy(original, 0, data, 0, 12);
        data[12] = BarcodeCheckDigit.computeCheckDigit(original, 12);
        String pattern = EAN13Encoder.toBarPattern(data);
        if (pattern == null) {
            return;
        }
        // Every mode maps to a width: Mode1 to Mode5 give 2 to 6 and the rest give 1. A null mode
        // makes intValue throw.
        drawModuleBars(pattern, new EAN13ModuleWidths(this).get(mode).intValue());
        int[] intData = new int[data.length];
        for (int i = 0; i < intData.length; i++) {
            intData[i] = data[i];
        }
        setCharacters(intData);
    }

    private static String toBarPattern(byte[] data) {
        SparseIntArray leadDigitMask = new EAN13LeadingDigits();
        SparseArray<String> leftOddMasks = new EAN13LeftOddPatterns();
        SparseArray<String> leftEvenMasks = new EAN13LeftEvenPatterns();
        SparseArray<String> rightMasks = new EAN13RightPatterns();
        StringBuilder barPatternBuilder = new StringBuilder();
        barPatternBuilder.append("101");
        // SparseIntArray.get returns 0 for a first byte that is not a digit, so that case falls
        // back to all-odd parity instead of returning null.
        int digitMask = leadDigitMask.get(data[0]);
        for (int i = 1; i < 7; i++) {
            // Bit 5 of the shifted parity mask picks the even pattern for this digit
            String leftMask;
            if ((digitMask & 32) == 0) {
                leftMask = leftOddMasks.get(data[i]);
            } else {
                leftMask = leftEvenMasks.get(data[i]);
            }
            if (leftMask == null) {
                return null;
            }
            barPatternBuilder.append(leftMask);
            // Shifting moves the next lower bit into position 5, so digits 1 to 6 read bits 5 down
            // to 0. For lead digit '1', mask 11 (001011) gives odd, odd, even, odd, even, even.
            digitMask <<= 1;
        }
        // Center guard between the six left and six right digits; 3 + 42 + 5 + 42 + 3 gives 95
        // modules.
        barPatternBuilder.append("01010");
        // The right-half digits use one pattern set whatever the leading digit is.
        for (int i = 7; i < 13; i++) {
            String rightMask = rightMasks.get(data[i]);
            if (rightMask == null) {
                return null;
            }
            barPatternBuilder.append(rightMask);
        }
        barPatternBuilder.append("101");
        return barPatternBuilder.toString();
    }
}
