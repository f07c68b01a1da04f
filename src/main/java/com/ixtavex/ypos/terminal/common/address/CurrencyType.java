/*
 * Lists the supported currencies, each tied to a Locale, with Gson reading and writing them as the
 * numeric string codes one to twenty given by SerializedName instead of their constant names.
 */
package com.ixtavex.ypos.terminal.common.address;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Renumbering or reusing a code changes which constant existing JSON values turn into, so codes
 * must stay unique and stable.
 */
public enum CurrencyType {
    @SerializedName("1")
    USD(new Locale("en", "us")),

    @SerializedName("2")
    EUR(new Locale("de", "de")),

    @SerializedName("3")
    JPY(new Locale("ja", "jp")),

    @SerializedName("4")
    GBP(new Locale("en", "GB")),

    @SerializedName("5")
    CHF(new Locale("de", "CH")),

    @SerializedName("6")
    CAD(new Locale("en", "CA")),

    @SerializedName("7")
    AUD(new Locale("en", "AU")),

    @SerializedName("8")
    MXN(new Locale("es", "MX")),

    @SerializedName("9")
    CNY(new Locale("zh", "CN")),

    @SerializedName("10")
    NZD(new Locale("en", "NZ")),

    @SerializedName("11")
    SEK(new Locale("sv", "SE")),

    @SerializedName("12")
    RUB(new Locale("ru", "RU")),

    @SerializedName("13")
    HKD(new Locale("zh", "HK")),

    @SerializedName("14")
    NOK(new Locale("nb", "NO")),

    @SerializedName("15")
    SGD(new Locale("en", "SG")),

    @SerializedName("16")
    TRY(new Locale("tr", "TR")),

    @SerializedName("17")
    KRW(new Locale("ko", "KR")),

    @SerializedName("18")
    ZAR(new Locale("af", "ZA")),

    @SerializedName("19")
    BRL(new Locale("pt", "BR")),

    @SerializedName("20")
    INR(new Locale("en", "IN"));

    public final Locale locale;

    CurrencyType(Locale locale) {
        this.locale = locale;
    }

}
