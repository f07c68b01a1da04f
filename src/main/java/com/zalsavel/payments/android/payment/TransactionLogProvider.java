/*
 * Supplies the lazy delegate in TransactionKt: a zero-argument function that creates the log
 * tagged "Transaction".
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

final class TransactionLogProvider extends Lambda implements Function0 {
    static final public TransactionLogProvider INSTANCE;

    public final Log createLog() {
        return Log.Companion.get("Transaction");
    }

    TransactionLogProvider() {
        // The arity of 0 matches Function0's invoke with no parameters.
        super(0);
    }

    @Override
    public Object invoke() {
        return createLog();
    }

    static {
        // One shared instance is enough because the provider holds no state.
        TransactionLogProvider instance = new TransactionLogProvider();
        INSTANCE = instance;
    }
}
