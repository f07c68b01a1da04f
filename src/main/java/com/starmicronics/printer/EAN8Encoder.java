/*
 * Builds a 67-module EAN-8 bar pattern from 7 or 8 digit characters. encode recomputes the check
 * digit, and toBarPattern lays out four left and four right digits between guards. drawModuleBars
 * draws the result at the width EAN8ModuleWidths gives for the mode, and the eight characters,
 * check digit included, then go to setCharacters.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

class EAN8Encoder extends BarcodeBase {
    EAN8Encoder(int width) {
        super(width);
    }

    @Override
    public void encode(byte[] original, Printer.BarcodeMode mode) {
        if (original == null || (original.length != 7 && original.length != 8)) {
            return;
        }
        // Any eighth input digit is dropped and replaced by the check digit computed from the
        // first seven.
        byte[] data = new byte[8];
        System.arraycopy(original, 0, data, 0, 7);
        data[7] = BarcodeCheckDigit.computeCheckDigit(original, 7);
        String pattern = EAN8Encoder.toBarPattern(data);
        if (pattern == null) {
            return;
        }
        // All nine modes have a width; a null mode makes the map return null and intValue throw.
        drawModuleBars(pattern, new EAN8ModuleWidths(this).get(mode).intValue());
        int[] intData = new int[data.length];
        for (int i = 0; i < intData.length; i++) {
            intData[i] = data[i];
        }
        setCharacters(intData);
    }

    /**
     * There is no parity choice: the left half always uses EAN8LeftPatterns. A non-digit byte
     * makes this method return null, and encode then draws nothing.
     */
    private static String toBarPattern(byte[] data) {
        SparseArray<String> leftMasks = new EAN8LeftPatterns();
        SparseArray<String> rightMasks = new EAN8RightPatterns();
        StringBuilder barPatternBuilder = new StringBuilder();
        barPatternBuilder.append("101");
        for (int i = 0; i < 4; i++) {
            String leftMask = leftMasks.get(data[i]);
            if (leftMask == null) {
                return null;
            }
            barPatternBuilder.append(leftMask);
        }
        // Center guard; 3 + 28 + 5 + 28 + 3 gives 67 modules.
        barPatternBuilder.append("01010");
        for (int i = 4; i < 8; i++) {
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
