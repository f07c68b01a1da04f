/*
 * Holds the transport timing constants, both in seconds, and a lazily built log for the transport.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ReaderTouchV1TransportKt {

    static final long CONNECT_TIMEOUT_SEC = 30L;

    static final long COMMAND_TIMEOUT_SEC = 3L;

    private static final String TAG_TOUCH_READER_V1_TRANSPORT_CONNECTION_TIMEOUT = "TouchReaderV1TransportConnectionTimeout";

    /**
     * Built by LogInitializer on the first getValue() call and then reused, so the Transport log
     * is looked up only once.
     */
    private static final Lazy<Log> datecsReaderTouchV1TransportLog = LazyKt.lazy(LogInitializer.INSTANCE);

    /**
     * The companion argument is not read; every call returns the same lazy log.
     */
    static final Log getDatecsReaderTouchV1Transport(Log.Companion companion) {
        return datecsReaderTouchV1TransportLog.getValue();
    }
}
