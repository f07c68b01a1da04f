/*
 * Supplies the logger behind the lazy delegate in MiuraTransactionFinishedReporterKt: Lazy calls
 * invoke on first access, which forwards to createLogger for the Log tagged
 * MiuraTransactionFinishedReporter.
 */
package com.zalsavel.payments.android.payment.vendors.miura;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MiuraTransactionFinishedReporterLoggerProvider extends Lambda implements Function0 {
    public static final MiuraTransactionFinishedReporterLoggerProvider INSTANCE = new MiuraTransactionFinishedReporterLoggerProvider();

    public final Log createLogger() {
        String log = "MiuraTransactionFinishedReporter";
        return Log.Companion.get(log);
    }

    MiuraTransactionFinishedReporterLoggerProvider() {
        // Arity zero, matching Function0, which takes no arguments.
        super(0);
    }

    @Override
    public Object invoke() {
        return this.createLogger();
    }
}
