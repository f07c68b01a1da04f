/*
 * Supplies the "DatecsV1Bonder" Log as a zero-argument function for the lazy delegate in
 * ReaderBonderV1Kt; invoke just returns createLog.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

@SuppressWarnings("ClassName")
final class DatecsV1BonderLogFactory extends Lambda implements Function0 {
    public static final DatecsV1BonderLogFactory INSTANCE = new DatecsV1BonderLogFactory();

    public final Log createLog() {
        return Log.Companion.get("DatecsV1Bonder");
    }

    DatecsV1BonderLogFactory() {
        // Arity 0 matches the Function0 contract that invoke fulfils.
        super(0);
    }

    @Override
    public Object invoke() {
        return createLog();
    }
}
