/*
 * Supplies, on demand, the "Transport" entry of the first-generation reader log, serving as the
 * zero-argument function that the lazy log in ReaderV1TransportKt runs once.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class V1TransportLogProvider extends Lambda implements Function0 {
    public static final V1TransportLogProvider INSTANCE = new V1TransportLogProvider();

    public final Log getTransportLog() {
        Log.Companion companion = Log.Companion;
        return DatecsReaderV1Kt.getDatecsReaderV1(companion)
            .get("Transport");
    }

    V1TransportLogProvider() {
        // The 0 passed to Lambda is the arity and matches Function0.
        super(0);
    }

    @Override
    public Object invoke() {
        return getTransportLog();
    }
}
