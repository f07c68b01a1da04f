package com.zalsavel.android.auth.model;

import android.os.Parcelable;

import java.util.Map;
import java.util.Set;

/**
 * The merchant's limits per currency and payment method.
 */
public interface TransactionConfig<E extends TransactionConfigEntry> extends Parcelable {
    Map<CurrencyId, Map<String, E>> getConfigByCurrency();

    long getPaymentSessionMaxIdleTimeMs();

    Set<String> getSupportedReaders();
}
