/*
 * Maps numeric tender codes to enum constants and back, and folds each tender into a broader
 * PaymentType. Each constant carries its code twice: as the int field and as the @SerializedName
 * string Gson uses for JSON. The two agree for every constant, though not every number in the
 * range has a constant. from(int) and from(PaidByStatus) pick a tender, and toPaymentType turns it
 * into a payment category.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;

public enum TenderType {
    @SerializedName("0")
    CA(0),
    @SerializedName("3")
    CC(3),
    @SerializedName("4")
    DC(4),
    @SerializedName("5")
    EG(5),
    @SerializedName("6")
    OB(6),
    @SerializedName("7")
    TP(7),
    @SerializedName("8")
    WN(8),
    @SerializedName("9")
    BP(9),
    @SerializedName("10")
    EW(10),
    @SerializedName("11")
    PO(11),
    @SerializedName("12")
    EV(12),
    @SerializedName("13")
    AL(13),
    @SerializedName("14")
    CUSTOM(14),
    @SerializedName("15")
    OBED_RU(15),
    @SerializedName("16")
    RAZOR_PAY(16),
    @SerializedName("17")
    OPTOMANY(17),
    @SerializedName("19")
    DEEPSTACK(19);

    public final int code;

    TenderType(int code) {
        this.code = code;
    }

    /**
     * Scans values() in order; a code with no constant, such as 18, matches nothing and falls
     * through, so callers never get null.
     */
    public static TenderType from(int code) {
        for (TenderType type : TenderType.values()) {
            if (type.code == code) {
                return type;
            }
        }
        // By default treat code as CASH
        return CA;
    }

    /**
     * GIFT_CARD, CREDIT_CARD, CUSTOM and MOBILE (the first tender type toPaymentType takes for
     * mobile) have their own tender; every other status maps to CA.
     * A null status throws NullPointerException from the switch.
     */
    public static TenderType from(PaidByStatus status) {
        switch (status) {
            case MOBILE:
                return TP;
            case GIFT_CARD:
                return EG;
            case CREDIT_CARD:
                return CC;
            case CUSTOM:
                return CUSTOM;
            default:
                return CA;
        }
    }

    public int toWcfEnum() {
        Gson gson = JsonUtils.getCamelCaseGson();
        return Integer.valueOf(gson.toJson(this).replaceAll("\"", ""));
    }

    /**
     * Several tenders share one category; for example TP, OB, DC and EW all give MOBILE. The
     * default branch is reached only by a constant that has no case here.
     */
    public PaymentType toPaymentType() {
        switch (this) {
            case CA:
                return PaymentType.CASH;
            case CC:
                return PaymentType.CARD;
            case TP:
                return PaymentType.MOBILE;
            case OB:
                return PaymentType.MOBILE;
            case DC:
                return PaymentType.MOBILE;
            case WN:
                return PaymentType.MOBILE;
            case BP:
                return PaymentType.MOBILE;
            case AL:
                return PaymentType.MOBILE;
            case EG:
                return PaymentType.GIFT_CARD;
            case CUSTOM:
                return PaymentType.CUSTOM;
            case EV:
                return PaymentType.CARD;
            case EW:
                return PaymentType.MOBILE;
            case PO:
                return PaymentType.CARD;
            case DEEPSTACK:
                return PaymentType.MOBILE;
            case OBED_RU:
                return PaymentType.CUSTOM;
            case RAZOR_PAY:
            case OPTOMANY:
                return PaymentType.MOBILE;
            default:
                // Should never come here
                return PaymentType.CASH;
        }
    }
}
