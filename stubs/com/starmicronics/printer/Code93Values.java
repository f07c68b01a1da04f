// Stand-in for a class that the StarIO-Extension command builder copy lacks in the tree (vendor SDK,
// served by no registry): the Code 93 full-ASCII table, from the published symbology.
package com.starmicronics.printer;

import android.util.SparseIntArray;

/**
 * ASCII byte to its Code 93 codeword; a character that needs a shift word reads as
 * shift * 100 + codeword, with the shifts ($) 43, (%) 44, (/) 45 and (+) 46.
 */
final class Code93Values extends SparseIntArray {

    private static final int DOLLAR = 43, PERCENT = 44, SLASH = 45, PLUS = 46;

    final Code93Encoder2 owner;

    Code93Values(Code93Encoder2 owner) {
        this.owner = owner;
        String direct = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
        for (int i = 0; i < direct.length(); i++) {
            put(direct.charAt(i), i);
        }
        put(0, PERCENT * 100 + letter('U'));
        for (int c = 1; c <= 26; c++) {
            put(c, DOLLAR * 100 + 9 + c);
        }
        for (int c = 27; c <= 31; c++) {
            put(c, PERCENT * 100 + letter('A') + c - 27);
        }
        String slashed = "!\"#$%&'()*+,-./";
        for (int i = 0; i < slashed.length(); i++) {
            if ("$%+-./".indexOf(slashed.charAt(i)) < 0) {
                put(slashed.charAt(i), SLASH * 100 + letter('A') + i);
            }
        }
        put(':', SLASH * 100 + letter('Z'));
        for (int c = ';'; c <= '?'; c++) {
            put(c, PERCENT * 100 + letter('F') + c - ';');
        }
        put('@', PERCENT * 100 + letter('V'));
        for (int c = '['; c <= '_'; c++) {
            put(c, PERCENT * 100 + letter('K') + c - '[');
        }
        put('`', PERCENT * 100 + letter('W'));
        for (int c = 'a'; c <= 'z'; c++) {
            put(c, PLUS * 100 + letter('A') + c - 'a');
        }
        for (int c = '{'; c <= 127; c++) {
            put(c, PERCENT * 100 + letter('P') + c - '{');
        }
    }

    private static int letter(char c) {
        return 10 + c - 'A';
    }
}
