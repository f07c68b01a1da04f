/*
 * Holds a logger that is built only on the first getValue call, using the shared supplier
 * instance. The Log.Companion argument is not read.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ReaderTransactionAuthorizerKt {

    private static final String ONLINE_PIN_CONTEXT = "op";

    // Logger is created on first access
    private static final Lazy<Log> readerTransactionAuthorizer = LazyKt.lazy(ReaderTransactionAuthorizerLogSupplier.INSTANCE);

    public static final Log getReaderTransactionAuthorizer(Log.Companion companion) {
        return readerTransactionAuthorizer.getValue();
    }
}
