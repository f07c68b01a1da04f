/*
 * Encodes bytes as a CODE93 bar pattern. buildCodeWords turns each byte into one or two code words
 * through Code93Values, frames them with the start and stop word 47, and adds two weighted check
 * words. toBarPattern maps each word to a module string through Code93Patterns2. A byte or word
 * with no table entry makes encode return with nothing drawn.
 */
package com.starmicronics.printer;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

/* package */ class Code93Encoder2 extends BarcodeBase {

	/* package */ Code93Encoder2(int width) {
		super(width);
	}

	@Override
	public void encode(byte[] code, Printer.BarcodeMode mode) {

		if (code == null) { return; }

		byte[] codeWords = buildCodeWords(code);

		if (codeWords == null) { return; }

		String pattern = toBarPattern(codeWords);

		if (pattern == null) { return; }

		// The input bytes are framed by 128 on both sides, so 3 bytes give 5 values.
		int[] totalCodes = new int[1 + code.length + 1];

		totalCodes[0] = 128;

		for (int i=0, j=1; i<code.length; i++, j++) {
			totalCodes[j] = code[i];
		}

		totalCodes[totalCodes.length - 1] = 128;

		int lineMode = new Code93NarrowMap(this).get(mode);
		drawPattern(pattern, lineMode);
		setCodeValues(totalCodes);
	}

    private byte[] buildCodeWords(byte[] code) {

        if (code == null) {
            return null;
        }

        SparseIntArray codeValueMap = new Code93Values(this);

        List<Byte> codeWordList = new ArrayList<>();

        // Start CodeWord

        codeWordList.add((byte) 47);

        // Data CodeWords

        for (int i = 0; i < code.length; i++) {

            // -1 marks a byte absent from Code93Values. Indexes of 100 or more become two words,
            // for example 143 gives 1 and then 43.
            int codeWordIndex = codeValueMap.get(code[i], -1);

            if (codeWordIndex == -1) {
                return null;
            }

            if (100 <= codeWordIndex) {
                codeWordList.add((byte) (codeWordIndex / 100));
            }

            codeWordList.add((byte) (codeWordIndex % 100));
        }

        // Check CodeWords

        // Weighted Checksum (C)

        int Cvalue = 0;

        // C weights each word after the start 1, 2, … counting from the right, wrapping after 20.
        // For words 10, 20: 10×2 + 20×1 = 40, and 40 mod 47 = 40.
        for (int i = 1; i < codeWordList.size(); i++) {
            Cvalue += codeWordList.get(i) * ((codeWordList.size() - i - 1) % 20 + 1);
        }

        codeWordList.add((byte) (Cvalue % 47));

        // Weighted Checksum (K)

        int Kvalue = 0;

        // K includes C and wraps its weights after 15: 10×3 + 20×2 + 40×1 = 110, and 110 mod 47 =
        // 16.
        for (int i = 1; i < codeWordList.size(); i++) {
            Kvalue += codeWordList.get(i) * ((codeWordList.size() - i - 1) % 15 + 1);
        }

        codeWordList.add((byte) (Kvalue % 47));

        // Stop CodeWord

        codeWordList.add((byte) 47);

        byte[] codeWords = new byte[codeWordList.size()];

        for (int i = 0; i < codeWordList.size(); i++) {
            codeWords[i] = codeWordList.get(i);
        }

        return codeWords;
    }

    private static String toBarPattern(byte[] code) {

        SparseArray<String> codeWordPatternMap = new Code93Patterns2();

        StringBuilder barcodePattern = new StringBuilder();

        for (int i = 0; i < code.length; i++) {

            String codeWordPattern = codeWordPatternMap.get(code[i]);

            if (codeWordPattern == null) {
                return null;
            }

            barcodePattern.append(codeWordPattern);
        }

        // Last element

        barcodePattern.append("1");

        // One final 1 module is appended after the stop word.
        return barcodePattern.toString();
    }

}
