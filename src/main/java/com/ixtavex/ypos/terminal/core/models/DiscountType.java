/*
 * Kinds of discount, read from JSON as "1" to "15", each carrying the same number as codeValue.
 * getFromNative maps a native numeric code to a constant by array position, so it depends on the
 * constants staying declared in codeValue order starting at 1.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

public enum DiscountType {
    @SerializedName(value = "1")  OrderLevelDiscountA(1),
    @SerializedName(value = "2")  OrderLevelDiscountB(2),
    @SerializedName(value = "3")  ManualDiscount(3),
    @SerializedName(value = "4")  CustomerDiscount(4),
    @SerializedName(value = "5")  Mcdp(5),
    @SerializedName(value = "6")  Stdp(6),
    @SerializedName(value = "7")  ManufacturerCoupon(7),
    @SerializedName(value = "8")  Surcharge(8),
    @SerializedName(value = "9")  DepartmentDiscount(9),                // DEPARTMENTS
    @SerializedName(value = "10") PromotionalCampaign(10),
    @SerializedName(value = "11") PricingMethodsDiscount(11),           // THE PRICING METHODS DISCOUNT
    @SerializedName(value = "12") Points(12),                           // POINTS
    @SerializedName(value = "13") UdsPoints(13),
    @SerializedName(value = "14") YumaPoints(14),
    @SerializedName(value = "15") OpenDiscount(15),
    ;

    public final int codeValue;

    /**
     * Cached once because values() returns a new array on each call.
     */
    private static DiscountType[] cValues = values();
    /**
     * Example: 10 gives cValues[9], which is PromotionalCampaign; 0 or any value above 15 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static DiscountType getFromNative(int value){
        return cValues[value-1];
    }

    DiscountType(final int code)
    {
        this.codeValue = code;
    }
}
