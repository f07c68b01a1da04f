/*
 * Supplies the Log tagged "PaymentViewModel" as a zero-argument Kotlin function, shared through
 * INSTANCE so that a lazy holder creates the log only when first asked.
 */
package com.zalsavel.payments.android.models.payment;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LogProvider extends Lambda<Log> implements Function0<Log> {
    public final Log getLog() {
        return Log.Companion.get("PaymentViewModel");
    }

    LogProvider() {
        super(0);
    }

    @Override
    public Log invoke() {
        return getLog();
    }

    public static final LogProvider INSTANCE = new LogProvider();
}
