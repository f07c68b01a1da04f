/*
 * Maps a card type name to the resource id of a black 24dp brand drawable.
 */
package com.zalsavel.payments.android.ui.util;

import androidx.annotation.DrawableRes;

import com.zalsavel.payments.android.ui.R;

public final class DingbatzUtilsKt {
    @DrawableRes
    public static final int getDingbatForCardType(final String cardType) {
        // Matching is exact and case-sensitive, so "visa", any unlisted name and null all fall
        // through to the generic card drawable, the same one "UNKNOWN" returns.
        if (cardType != null) {
            switch (cardType) {
                case "MASTERCARD":
                    return R.drawable.dingbatz_master_card_black_24dp;
                case "MAESTRO":
                    return R.drawable.dingbatz_maestro_black_24dp;
                case "VISA":
                    return R.drawable.dingbatz_visa_black_24dp;
                case "VISA_ELECTRON":
                    return R.drawable.dingbatz_visa_electron_black_24dp;
                case "AMERICAN_EXPRESS":
                    return R.drawable.dingbatz_amex_black_24dp;
                case "DINERS":
                    return R.drawable.dingbatz_diners_black_24dp;
                case "JCB":
                    return R.drawable.dingbatz_jcb_black_24dp;
                case "UNION_PAY":
                    return R.drawable.dingbatz_china_union_pay_black_24dp;
                // ELO, ELO_DEBIT and ELO_CREDIT share one drawable.
                case "ELO":
                    return R.drawable.dingbatz_elo_black_24dp;
                case "ELO_DEBIT":
                    return R.drawable.dingbatz_elo_black_24dp;
                case "ELO_CREDIT":
                    return R.drawable.dingbatz_elo_black_24dp;
                case "V_PAY":
                    return R.drawable.dingbatz_vpay_black_24dp;
                case "CARNET":
                    return R.drawable.dingbatz_carnet_logo_black_24dp;
                case "UNKNOWN":
                    return R.drawable.dingbatz_card_black_24dp;
            }
        }
        // Fallback for null and unmatched types, so every call returns a drawable id.
        return R.drawable.dingbatz_card_black_24dp;
    }
}
