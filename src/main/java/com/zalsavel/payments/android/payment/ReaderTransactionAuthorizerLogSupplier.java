/*
 * Supplies the logger for the lazy holder. invoke delegates to getLog, which takes the transaction
 * logger and calls get on it with the name "ReaderTransactionAuthorizer". A single shared INSTANCE
 * serves as the supplier.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;

final class ReaderTransactionAuthorizerLogSupplier implements Function0<Log> {
    public static final ReaderTransactionAuthorizerLogSupplier INSTANCE = new ReaderTransactionAuthorizerLogSupplier();

    ReaderTransactionAuthorizerLogSupplier() {
    }

    public final Log getLog() {
        return TransactionKt
                .getTransaction(Log.Companion)
                .get("ReaderTransactionAuthorizer");
    }

    @Override
    public Log invoke() {
        return getLog();
    }
}
