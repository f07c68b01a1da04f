/*
 * Computes a mod-10 check digit over the first length ASCII digits, weighting the rightmost digit
 * and every second one leftward by 3; for "12345" the sum is 33, giving '7'.
 */
package com.starmicronics.printer;

class BarcodeCheckDigit {
    static byte computeCheckDigit(byte[] data, int length) {
        int weightValue = 3;
        int sum = 0;
        int checkDigit = 0;

        if (data.length < length) {
            throw new IllegalStateException();
        }

        for (int i = length - 1; i >= 0; i--) {
            if (((length - 1) + i) % 2 == 0) {
                sum += (data[i] - '0') * weightValue;
            } else {
                sum += data[i] - '0';
            }
        }

        checkDigit = sum % 10;

        if (checkDigit != 0) {
            checkDigit = 10 - checkDigit;
        }

        return (byte) (checkDigit + '0');
    }
}
