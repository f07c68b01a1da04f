/*
 * Kotlin zero-argument function whose invoke returns the Log registered under
 * "PaymentConfiguration"; PaymentConfigurationManagerKt passes INSTANCE to LazyKt.lazy, so the
 * lookup runs on first use.
 */
package com.zalsavel.payments.android.payment.configuration;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PaymentConfigurationLogProvider extends Lambda implements Function0 {

    public static final PaymentConfigurationLogProvider INSTANCE = new PaymentConfigurationLogProvider();

    public final Log getPaymentConfigurationLog() {
        return Log.Companion.get("PaymentConfiguration");
    }

    PaymentConfigurationLogProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return getPaymentConfigurationLog();
    }
}
