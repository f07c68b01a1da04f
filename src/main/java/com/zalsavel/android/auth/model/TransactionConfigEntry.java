package com.zalsavel.android.auth.model;

import android.os.Parcelable;

/**
 * The amount limits of one payment method, in minor units, and the card numbers it takes.
 */
public interface TransactionConfigEntry extends Parcelable {
    Long getMinTransactionAmount();

    Long getMaxTransactionAmount();

    String getCardHolderEntryPanRegex();
}
