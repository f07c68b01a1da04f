/*
 * Creates the Log named for this reader. Its single instance is passed to the lazy holder in
 * DatecsReaderTouchV1Kt, so invoke normally runs at most once.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LogLazyInitializer extends Lambda<Log> implements Function0<Log>
{

    public static final LogLazyInitializer INSTANCE = new LogLazyInitializer();

    LogLazyInitializer()
    {
        super(0);
    }

    @Override
    public Log invoke()
    {
        return Log.Companion.get("DatecsReaderTouchV1");
    }
}
