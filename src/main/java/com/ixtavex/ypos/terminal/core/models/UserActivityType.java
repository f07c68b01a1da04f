/*
 * Enumerates the kinds of user activity. Gson writes each constant as the numeric string in its
 * @SerializedName, from 1 for LOGIN up to 42. The numbers run without gaps in declaration order,
 * but the JSON value comes only from the annotation, not the ordinal. Reordering constants
 * therefore leaves the wire format unchanged, while a new constant needs its own unused number.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

public enum UserActivityType {
    @SerializedName("1")
    LOGIN,
    @SerializedName("2")
    LOGOUT,
    @SerializedName("3")
    CLOCK_IN,
    @SerializedName("4")
    CLOCK_OUT,
    @SerializedName("5")
    BREAK_START,
    @SerializedName("6")
    BREAK_END,
    @SerializedName("7")
    CASHIER_IN,
    @SerializedName("8")
    CASHIER_OUT,
    @SerializedName("9")
    CASHIER_CHECK,
    @SerializedName("10")
    CHECK_EMPLOYEE_PIN,
    @SerializedName("11")
    CASHIER_ADD_TIP,

    @SerializedName("12")
    BANK_WITHDRAW,
    @SerializedName("13")
    CASH_IN,
    @SerializedName("14")
    CASH_OUT,
    @SerializedName("15")
    CASHIER_TRANSACTION,
    @SerializedName("16")
    CASHIER_REFUND,

    @SerializedName("17")
    DAY_START,
    @SerializedName("18")
    END_THE_DAY,
    @SerializedName("19")
    ADD_ORDER,
    @SerializedName("20")
    CHANGE_ORDER_STATUS,
    @SerializedName("21")
    CHANGE_ORDER_ITEMS,
    @SerializedName("22")
    UPDATE_ORDER,
    @SerializedName("23")
    CLOSE_ORDER,
    @SerializedName("24")
    UPDATE_ORDER_CUSTOMER,
    @SerializedName("25")
    ADD_GIFT_CARD_TO_ORDER,
    @SerializedName("26")
    REFILL_GIFT_CARD,
    @SerializedName("27")
    UPDATE_SPLITTINGS,
    @SerializedName("28")
    ADD_DISCOUNT_TO_SPLITTING,
    @SerializedName("29")
    UPDATE_TAX_EXEMPT,
    @SerializedName("30")
    BACK_OFFICE_ACTIVITY,
    @SerializedName("31")
    PAYMENT_TRANSACTION,
    @SerializedName("32")
    TRY_PAYMENT_TRANSACTION,
    @SerializedName("33")
    SAVE_PAYMENT_TRANSACTION,
    @SerializedName("34")
    CHANGE_PASSWORD,
    @SerializedName("35")
    UPDATE_PROFILE,
    @SerializedName("36")
    CHANGE_EMPLOYEE_PASSWORD,

    @SerializedName("37")
    BACK_OFFICE_ADD,
    @SerializedName("38")
    BACK_OFFICE_UPDATE,
    @SerializedName("39")
    BACK_OFFICE_REMOVE,

    @SerializedName("40")
    SEND_RECEIPT,

    /**
     * The next new constant would take 43, the first number not yet used.
     */
    @SerializedName("41")
    ADD_DISCOUNT_TO_ORDER,
    @SerializedName("42")
    REMOVE_DISCOUNT_FROM_ORDER,


}
