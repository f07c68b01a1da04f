/*
 * Supplies the transaction-finished reporter's log as a no-argument function, so it can be handed
 * to kotlin's lazy. invoke delegates to createLog, which asks Log.Companion for the log named
 * DatecsTransactionFinishedReporter.
 */
package com.zalsavel.payments.android.payment.vendors.datecs;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReporterLogFactory extends Lambda<Log> implements Function0<Log> {

    public static final ReporterLogFactory INSTANCE = new ReporterLogFactory();

    public final Log createLog() {
        return Log.Companion.get("DatecsTransactionFinishedReporter");
    }

    ReporterLogFactory() {
        super(0);
    }

    @Override
    public Log invoke() {
        return createLog();
    }
}
