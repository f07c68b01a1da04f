/*
 * Encodes bytes into a string of N, n, W and w letters: a fixed start pattern, one ten-letter
 * pattern per byte from WideNarrowPatterns, then the same fixed pattern as stop. encode draws it
 * with a line mode and a ratio, both looked up by mode, and passes the raw bytes as ints to
 * setCodeValues. A byte missing from the table makes buildPattern return null, so nothing is
 * drawn.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

import java.util.Map;

/* package */ class WideNarrowEncoder extends BarcodeBase {

	/* package */ WideNarrowEncoder(int width) {
		super(width);
	}

	@Override
	public void encode(byte[] code, Printer.BarcodeMode mode) {

		if (code == null) { return; }

		String pattern = buildPattern(code);

		if (pattern == null) { return; }

		Map<Printer.BarcodeMode, Integer> lineModeSymbolWidthMap = new SymbolWidthMap(this);
		Map<Printer.BarcodeMode, Integer> lineModeWideNarrowRatioMap = new WideRatioMap(this);

		int lineMode = lineModeSymbolWidthMap.get(mode);
		int ratio = lineModeWideNarrowRatioMap.get(mode);
		drawWideNarrowPattern(pattern, lineMode, ratio);

		int[] codeIntValues = new int[code.length];

		for (int i=0; i<code.length; i++) {
			codeIntValues[i] = code[i];
		}

		setCodeValues(codeIntValues);
	}


    private static String buildPattern(byte[] code) {

        SparseArray<String> bytePatternBytesMap = new WideNarrowPatterns();

        StringBuilder str = new StringBuilder();

        // START

        str.append("NwNnWnWnNn");

        // DATA

        for (int i = 0; i < code.length; i++) {
            String dataPattern = bytePatternBytesMap.get(code[i]);
            if (dataPattern == null) {
                return null;
            }
            str.append(dataPattern);
        }

        // STOP

        str.append("NwNnWnWnNn");

        return str.toString();
    }

}
