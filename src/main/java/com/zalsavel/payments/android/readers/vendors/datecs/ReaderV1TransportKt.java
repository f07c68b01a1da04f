/*
 * Holds package-level constants for the first-generation transport and a lazily built log. The
 * first call to getDatecsReaderV1Transport runs V1TransportLogProvider, and every later call
 * returns the same Log.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.android.commons.util.Log;

import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class ReaderV1TransportKt {
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final long COMMAND_TIMEOUT_SEC = 3;
    /**
     * Kotlin's lazy in its default mode builds the value once under a lock, so concurrent first
     * calls still share one Log.
     */
    private static final Lazy DatecsReaderV1Transport$delegate = LazyKt.lazy((Function0) V1TransportLogProvider.INSTANCE);
    static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReaderV1TransportKt.class, "readers_release"), "DatecsReaderV1Transport", "getDatecsReaderV1Transport(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};

    /**
     * The companion argument is not read; it only gives the call a receiver.
     */
    public static final Log getDatecsReaderV1Transport(Log.Companion companion) {
        return (Log) DatecsReaderV1Transport$delegate.getValue();
    }
}
