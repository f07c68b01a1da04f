/*
 * Turns a byte string into bars by joining one wide/narrow pattern per byte from Code93Patterns.
 * The joined string goes to drawWideNarrowBars with the wide and narrow widths that WideRatios and
 * NarrowRatios give for the chosen mode. The input bytes, widened to ints, then go to
 * setCharacters.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

import java.util.Map;

class Code93Encoder extends BarcodeBase {
    Code93Encoder(int width) {
        super(width);
    }

    @Override
    public void encode(byte[] data, Printer.BarcodeMode mode) {
        if (data == null) {
            return;
        }
        String pattern = Code93Encoder.toBarPattern(data);
        // A single byte without a pattern cancels the whole barcode: nothing is drawn and
        // setCharacters is not called.
        if (pattern == null) {
            return;
        }
        Map<Printer.BarcodeMode, Integer> wideRatios = new WideRatios(this);
        Map<Printer.BarcodeMode, Integer> narrowRatios = new NarrowRatios(this);
        // Mode1 to Mode3 give 6:2, 9:3 and 12:4, a 3:1 wide-to-narrow ratio that grows with the
        // mode. A null mode makes get return null and intValue throw.
        drawWideNarrowBars(pattern, wideRatios.get(mode).intValue(), narrowRatios.get(mode).intValue());
        int[] intData = new int[data.length];
        for (int i = 0; i < intData.length; i++) {
            intData[i] = data[i];
        }
        setCharacters(intData);
    }

    /**
     * Returns null as soon as any byte lacks a pattern. Otherwise it returns the patterns in input
     * order, with nothing added between or around them.
     */
    private static String toBarPattern(byte[] data) {
        SparseArray<String> masks = new Code93Patterns();
        StringBuilder barPatternBuilder = new StringBuilder();
        for (byte b : data) {
            String mask = masks.get(b);
            if (mask == null) {
                return null;
            }
            barPatternBuilder.append(mask);
        }
        return barPatternBuilder.toString();
    }
}
