/*
 * Encodes a twelve-digit number as a six-digit barcode. toUpceDigits compresses the 11 or 12 input
 * bytes into six digits plus a check digit. encodeUpce turns these into a module string, and the
 * check digit picks the odd or even table for each digit. encode draws the pattern and records the
 * six digits for printing. Input that cannot be compressed, or that holds non-digit bytes, ends
 * encode without drawing anything.
 */
package com.starmicronics.printer;

import android.util.SparseArray;
import android.util.SparseIntArray;

class UpceBarcode extends BarcodeBase {
    UpceBarcode(int width) {
        super(width);
    }

    @Override
    public void encode(byte[] data, Printer.BarcodeMode mode) {
        if (data == null) {
            return;
        }

        byte[] upceData = toUpceDigits(data);
        if (upceData == null) {
            return;
        }

        String drawPattern = encodeUpce(upceData);
        if (drawPattern == null) {
            return;
        }

        // A null or unmapped mode makes get return null, and intValue then throws.
        drawPattern(drawPattern, new UpceModeDigitMap(this).get(mode).intValue());

        // Only the six compressed digits are printed. The check digit at index 6 is left out.
        int[] printedDigits = new int[6];
        for (int i = 0; i < printedDigits.length; i++) {
            printedDigits[i] = upceData[i];
        }

        setDigits(printedDigits);
    }

    // Compresses a UPC-A number into six UPC-E digits followed by the check digit.
    private static byte[] toUpceDigits(byte[] data) {
        byte[] result;

        boolean manufacturerZeros;
        boolean productZeros;
        if (data.length != 11 && data.length != 12) {
            return null;
        }

        // A supplied 12th byte never reaches the output. The check digit comes from
        // BarcodeCheckDigit with a length of 11.
        byte computeCheckDigit = BarcodeCheckDigit.computeCheckDigit(data, 11);
        byte[] upce = new byte[7];

        // 48 is the char '0'. This flag needs data[0] and data[4] through data[7] all to be '0'.
        if (data[0] == 48 && data[4] == 48 && data[5] == 48 && data[6] == 48 && data[7] == 48) {
            manufacturerZeros = true;
        } else {
            manufacturerZeros = false;
        }

        // This flag needs data[0] and data[6] through data[9] all to be '0'.
        if (data[0] == 48 && data[6] == 48 && data[7] == 48 && data[8] == 48 && data[9] == 48) {
            productZeros = true;
        } else {
            productZeros = false;
        }

        if (manufacturerZeros) {
            // When data[3] is '0' to '2', it moves to the end. For example, 01200000345 gives
            // 123450 and then the check digit.
            if (48 <= data[3] && data[3] <= 50) {
                upce[0] = data[1];
                upce[1] = data[2];
                upce[2] = data[8];
                upce[3] = data[9];
                upce[4] = data[10];
                upce[5] = data[3];
                upce[6] = computeCheckDigit;
                result = upce;
                return result;
            } else if (data[8] == 48) {
                upce[0] = data[1];
                upce[1] = data[2];
                upce[2] = data[3];
                upce[3] = data[9];
                upce[4] = data[10];
                upce[5] = 51;
                upce[6] = computeCheckDigit;
                result = upce;
                return result;
            }
        }

        // If the first form did not apply, the number must have the product-zero shape, or it
        // cannot be compressed.
        if (!productZeros) {
            return null;
        }

        // When data[5] is '0', four digits and data[10] are kept, and 52 ('4') marks this form.
        // For example, 01234000005 gives 123454.
        if (data[5] == 48) {
            upce[0] = data[1];
            upce[1] = data[2];
            upce[2] = data[3];
            upce[3] = data[4];
            upce[4] = data[10];
            upce[5] = 52;
            upce[6] = computeCheckDigit;
            return upce;
        } else if (53 <= data[10] && data[10] <= 57) {
            upce[0] = data[1];
            upce[1] = data[2];
            upce[2] = data[3];
            upce[3] = data[4];
            upce[4] = data[5];
            upce[5] = data[10];
            upce[6] = computeCheckDigit;
            return upce;
        } else {
            return null;
        }
    }

    // The check digit selects the odd/even parity pattern of the six digits.
    private static String encodeUpce(byte[] data) {
        SparseIntArray upceParityTable = new UpceParityTable();
        SparseArray<String> upceOdd = new UpceOddTable();
        SparseArray<String> upceEven = new UpceEvenTable();
        StringBuilder sb = new StringBuilder();
        sb.append("101");
        // Check digit '0' gives 56, binary 111000, so digits one to three use the even table and
        // four to six the odd one. A check byte that is not in the table makes SparseIntArray
        // return 0, so all six digits use the odd table.
        int parity = upceParityTable.get(data[6]);
        for (int i = 0; i < 6; i++) {
            // Bit 32 is the top of the six mask bits. Shifting left each round moves the next
            // digit's bit into that position.
            String str = (parity & 32) == 0
                    ? upceOdd.get(data[i])
                    : upceEven.get(data[i]);
            if (str == null) {
                return null;
            }

            sb.append(str);
            parity <<= 1;
        }

        // No centre guard is added, so the pattern is 3 + 42 + 6 = 51 modules long.
        sb.append("010101");
        return sb.toString();
    }
}
