/*
 * Encodes a run of digit characters in pairs: the first digit of each pair gives uppercase letters
 * and the second gives lowercase ones, merged letter by letter between a start and a stop pattern.
 * The resulting N/W string goes to drawWideNarrowBars with the widths that WideBarWidths and
 * NarrowBarWidths give for the mode. The digits, including any padding, go to setCharacters.
 */
package com.starmicronics.printer;

import android.util.SparseArray;

import java.util.Map;

class Interleaved2of5Encoder extends BarcodeBase {
    Interleaved2of5Encoder(int width) {
        super(width);
    }

    @Override
    public void encode(byte[] data, Printer.BarcodeMode mode) {
        if (data == null) {
            return;
        }
        // Digits are encoded in pairs; an odd count gets a leading '0'
        if (data.length % 2 != 0) {
            byte[] newData = new byte[data.length + 1];
            // 48 is '0', so "123" becomes "0123", and that added digit also reaches setCharacters.
            newData[0] = (byte) 48;
            System.arraycopy(data, 0, newData, 1, data.length);
            data = newData;
        }
        String pattern = Interleaved2of5Encoder.toBarPattern(data);
        // A non-digit byte anywhere yields no pattern, so nothing is drawn and setCharacters is
        // not called.
        if (pattern == null) {
            return;
        }
        Map<Printer.BarcodeMode, Integer> wideBarWidths = new WideBarWidths(this);
        Map<Printer.BarcodeMode, Integer> narrowBarWidths = new NarrowBarWidths(this);
        // Mode1 to Mode3 use 5:2, 10:4 and 15:6, a 2.5:1 ratio. Mode4 to Mode6 keep 2:1 and Mode7
        // to Mode9 keep 3:1.
        drawWideNarrowBars(pattern, wideBarWidths.get(mode).intValue(), narrowBarWidths.get(mode).intValue());
        int[] intData = new int[data.length];
        for (int i = 0; i < intData.length; i++) {
            intData[i] = data[i];
        }
        setCharacters(intData);
    }

    private static String toBarPattern(byte[] data) {
        SparseArray<String> digitPatternA = new DigitPatternA();
        SparseArray<String> digitPatternB = new DigitPatternB();
        StringBuilder builder = new StringBuilder();
        builder.append("NnNn");
        // data.length is even here because encode pads it, so data[i + 1] is always in range.
        for (int i = 0; i < data.length; i += 2) {
            String maskA = digitPatternA.get(data[i]);
            String maskB = digitPatternB.get(data[i + 1]);
            if (maskA == null || maskB == null) {
                return null;
            }
            // Alternating A and B letters interleaves the two digits; for "12", WNNNW and nwnnw
            // give WnNwNnNnWw.
            builder.append(maskA.substring(0, 1));
            builder.append(maskB.substring(0, 1));
            builder.append(maskA.substring(1, 2));
            builder.append(maskB.substring(1, 2));
            builder.append(maskA.substring(2, 3));
            builder.append(maskB.substring(2, 3));
            builder.append(maskA.substring(3, 4));
            builder.append(maskB.substring(3, 4));
            builder.append(maskA.substring(4, 5));
            builder.append(maskB.substring(4, 5));
        }
        // The stop pattern has three letters, against four in the start pattern.
        builder.append("WnN");
        return builder.toString();
    }
}
