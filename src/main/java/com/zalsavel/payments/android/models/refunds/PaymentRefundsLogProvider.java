/*
 * Builds a logger tagged "PaymentRefundsViewModel" and leaves its enabled state as
 * Log.Companion.get returns it; the shared instance is the zero-argument function that the refunds
 * delegate calls.
 */
package com.zalsavel.payments.android.models.refunds;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PaymentRefundsLogProvider extends Lambda implements Function0 {
    public static final PaymentRefundsLogProvider instance = new PaymentRefundsLogProvider();

    public final Log createLog() {
        return Log.Companion.get("PaymentRefundsViewModel");
    }

    PaymentRefundsLogProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createLog();
    }
}
