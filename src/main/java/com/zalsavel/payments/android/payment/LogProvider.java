/*
 * No-argument function object that fetches the log tagged "TransactionsManager". Its single
 * INSTANCE feeds a lazy holder, so the lookup runs only when the log is first requested.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

final class LogProvider extends Lambda implements Function0 {

    public static final LogProvider INSTANCE = new LogProvider();

    public final Log createLog() {
        return Log.Companion.get("TransactionsManager");
    }

    LogProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createLog();
    }
}
