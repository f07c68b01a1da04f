/*
 * Holds the transport's command timeout, the fixed SPP_UUID and a transport log that is created on
 * first use.
 */
package com.zalsavel.payments.android.readers.vendors.miura;

import com.zalsavel.android.commons.util.Log;

import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class MiuraReaderTransportKt {
    static final KProperty[] kPropertyArray;
    private static final Lazy miuraReaderTransportDelegate;
    static final UUID SPP_UUID;
    /**
     * Given in seconds, so 30 is half a minute.
     */
    static final long COMMAND_TIMEOUT_SEC = 30;

    public static final Log getMiuraReaderTransport(Log.Companion companion) {
        return (Log) miuraReaderTransportDelegate.getValue();
    }

    static {
        kPropertyArray = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(MiuraReaderTransportKt.class, "readers_release"), "MiuraReaderTransport", "getMiuraReaderTransport(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
        // The transport log is derived from the MiuraReader log, so reading it the first time also
        // initialises that log.
        miuraReaderTransportDelegate = LazyKt.lazy(MiuraTransportLogInitializer.INSTANCE);
        // Parsed once when the class loads. The text is a well-formed UUID, so fromString does not
        // throw here.
        UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        SPP_UUID = sppUuid;
    }
}
