/*
 * Restricts an edit field to unsigned decimals with at most nine integer digits and maxDecimals
 * fraction digits (default 2). filter builds the text the edit would produce and returns "" to
 * reject it when a limit is broken; otherwise DigitsKeyListener checks the characters.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.text.Spanned;
import android.text.method.DigitsKeyListener;

public class DecimalInputFilter extends DigitsKeyListener {
    private int maxDecimals = 2;

    public DecimalInputFilter() {
        // No sign is allowed, and a decimal point is allowed.
        super(false, true);
    }

    public DecimalInputFilter(int maxDecimals) {
        super(false, true);
        this.maxDecimals = maxDecimals;
    }

    @Override
    public CharSequence filter(
        CharSequence source,
        int start,
        int end,
        Spanned dest,
        int dstart,
        int dend
    ) {
        String destStr = dest.toString();
        String left = destStr.substring(0, dstart);
        String right = destStr.substring(dend);
        // Example: dest "12.3" with "4" typed at the end gives "12.34".
        String resultingTxt = left + source + right;

        // Typing "." into an empty field yields "0."; deleting the "0" from "0." returns "0" as
        // the replacement, so the field still reads "0.".
        if (resultingTxt.equals(".")) return source.toString().contains(".") ? "0." : "0";

        if (!resultingTxt.contains(".")) {
            // integer,
            int highLimit = 9;
            if (resultingTxt.length() > highLimit) {
                return "";
            }
        } else {
            int decimalPosition = resultingTxt.indexOf(".");
            String decimal = resultingTxt.substring(decimalPosition + 1);

            int highLimitDecimals = maxDecimals;
            // Example: with maxDecimals 2, "1.234" has three fraction digits and is rejected.
            if (decimal.length() > highLimitDecimals) {
                return "";
            }

            int integerPosition = resultingTxt.indexOf(".");
            String integer = resultingTxt.substring(0, integerPosition);

            int highLimitIntegers = 9;
            if (integer.length() > highLimitIntegers) {
                return "";
            }
        }

        return super.filter(source, start, end, dest, dstart, dend);
    }
}
