/*
 * Holds the amount limits for one payment method type in one currency: a type, a currency and a
 * minimum and maximum amount as longs.
 */
package com.zalsavel.payments.android.payment;

import org.jetbrains.annotations.NotNull;

public final class PaymentMethodConfiguration {
    @NotNull
    private final String type;
    @NotNull
    private final String currency;
    private final long minimum;
    private final long maximum;

    @NotNull
    public final String getType() {
        return this.type;
    }

    @NotNull
    public final String getCurrency() {
        return this.currency;
    }

    public final long getMinimum() {
        return this.minimum;
    }

    public final long getMaximum() {
        return this.maximum;
    }

    /**
     * The bounds are stored as given; nothing here checks that minimum is at most maximum.
     */
    public PaymentMethodConfiguration(@NotNull String type, @NotNull String currency, long minimum,
                                      long maximum) {
        this.type = type;
        this.currency = currency;
        this.minimum = minimum;
        this.maximum = maximum;
    }
}
