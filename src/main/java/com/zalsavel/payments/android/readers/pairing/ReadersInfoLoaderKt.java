/*
 * Holds one lazily created logger for the readers info loader; the Log.Companion argument is not
 * read, and every call returns that same logger.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ReadersInfoLoaderKt {
    private static final Lazy<Log> readersInfoLoader = LazyKt.lazy(LogProvider.INSTANCE);

    public static final Log getReadersInfoLoader(Log.Companion companion) {
        return readersInfoLoader.getValue();
    }
}
