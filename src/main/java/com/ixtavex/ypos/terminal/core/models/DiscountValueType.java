/*
 * Says whether a discount's value is money off or a percentage, read from JSON as "1" or "2";
 * getFromNative maps native code 1 to MONEY_OFF and 2 to PERCENT by array position.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

public enum DiscountValueType {
    @SerializedName(value = "1") MONEY_OFF(1),
    @SerializedName(value = "2") PERCENT(2);

    public final int codeValue;

    private static DiscountValueType[] cValues = values();
    public static DiscountValueType getFromNative(int value){
        return cValues[value-1];
    }

    DiscountValueType(final int code)
    {
        this.codeValue = code;
    }
}
