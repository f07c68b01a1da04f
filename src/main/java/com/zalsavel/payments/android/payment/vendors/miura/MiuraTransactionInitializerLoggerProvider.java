/*
 * A Function0 that the Lazy in MiuraTransactionInitializerKt calls; invoke forwards to
 * createLogger, which asks Log.Companion for the MiuraTransactionInitializer logger.
 */
package com.zalsavel.payments.android.payment.vendors.miura;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MiuraTransactionInitializerLoggerProvider extends Lambda implements Function0 {
    public static final MiuraTransactionInitializerLoggerProvider INSTANCE = new MiuraTransactionInitializerLoggerProvider();

    public final Log createLogger() {
        String log = "MiuraTransactionInitializer";

        return Log.Companion.get(log);
    }

    MiuraTransactionInitializerLoggerProvider() {
        // Arity zero, since Function0 takes no arguments.
        super(0);
    }

    @Override
    public Object invoke() {
        return this.createLogger();
    }
}
