/*
 * Supplies the Log used for signature collection. Its single shared instance acts as a lazy
 * initializer, and each invoke fetches the entry keyed "ReaderSignatureCollector" from the Log
 * returned by TransactionKt.getTransaction.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReaderSignatureCollectorSupplier extends Lambda<Log> implements Function0<Log> {
    public static final ReaderSignatureCollectorSupplier INSTANCE = new ReaderSignatureCollectorSupplier();

    ReaderSignatureCollectorSupplier() {
        super(0);
    }

    public final Log load() {
        return TransactionKt.getTransaction(Log.Companion).get("ReaderSignatureCollector");
    }

    @Override
    public Log invoke() {
        return load();
    }
}
