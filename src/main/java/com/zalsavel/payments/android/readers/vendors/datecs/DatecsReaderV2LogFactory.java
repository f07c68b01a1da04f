/*
 * Supplies the "DatecsReaderV2" Log as a zero-argument function for the lazy delegate in
 * DatecsReaderV2Kt; invoke just returns createLog.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

@SuppressWarnings("ClassName")
final class DatecsReaderV2LogFactory extends Lambda implements Function0 {
    public static final DatecsReaderV2LogFactory INSTANCE = new DatecsReaderV2LogFactory();

    public final Log createLog() {
        return Log.Companion.get("DatecsReaderV2");
    }

    DatecsReaderV2LogFactory() {
        // Arity 0 matches the Function0 contract that invoke fulfils.
        super(0);
    }

    @Override
    public Object invoke() {
        return createLog();
    }
}
