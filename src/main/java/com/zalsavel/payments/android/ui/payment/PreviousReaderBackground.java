package com.zalsavel.payments.android.ui.payment;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The reader background the previous payment screen showed, so that the next one continues from
 * it: none (-1), reconnecting (1), power on (2), tipping (3), present card (4), processing (5).
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({-1, 1, 2, 3, 4, 5})
@interface PreviousReaderBackground {
}
