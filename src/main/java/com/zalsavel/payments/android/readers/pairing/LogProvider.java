/*
 * Supplies the logger tagged "ReadersInfoLoader" as a zero-argument function, and its single
 * INSTANCE serves as the initializer of a lazy value, so the lookup runs on first read.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LogProvider extends Lambda<Log> implements Function0<Log> {
    public static final LogProvider INSTANCE = new LogProvider();

    LogProvider() {
        super(0);
    }

    @Override
    public final Log invoke() {
        return Log.Companion.get("ReadersInfoLoader");
    }
}
