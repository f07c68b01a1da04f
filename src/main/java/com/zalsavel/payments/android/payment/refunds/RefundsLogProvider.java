/*
 * Supplies the log named "RefundsManager"; RefundsManagerKt passes the shared INSTANCE to a lazy
 * delegate, so the lookup runs only on first use.
 */
package com.zalsavel.payments.android.payment.refunds;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;

final class RefundsLogProvider implements Function0<Log> {
    public static final RefundsLogProvider INSTANCE = new RefundsLogProvider();

    RefundsLogProvider() {
    }

    @Override
    public Log invoke() {
        return Log.Companion.get("RefundsManager");
    }
}
