/*
 * Supplies the "DatecsReaderV1" Log as a zero-argument function for the lazy delegate in
 * DatecsReaderV1Kt; invoke just returns createLog.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

@SuppressWarnings("ClassName")
final class DatecsReaderV1LogFactory extends Lambda implements Function0 {
    public static final DatecsReaderV1LogFactory INSTANCE = new DatecsReaderV1LogFactory();

    public final Log createLog() {
        return Log.Companion.get("DatecsReaderV1");
    }

    DatecsReaderV1LogFactory() {
        // Arity 0 matches the Function0 contract that invoke fulfils.
        super(0);
    }

    @Override
    public Object invoke() {
        return createLog();
    }
}
