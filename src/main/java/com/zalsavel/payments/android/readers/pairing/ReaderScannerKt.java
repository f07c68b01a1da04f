/*
 * Holds constants for the reader scanner and its Log, which getReaderScanner creates through a
 * lazy delegate on first use and caches afterwards.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class ReaderScannerKt {
    /**
     * 7936 and 1304 also appear as literals in ReaderScanner.Companion.create, so
     * change both places together.
     */
    static final int BLUETOOTH_CLASS_DATECS_V1 = 7936;
    /**
     * Passed by ReaderScanner.Companion.create to the classic configuration for both models that
     * share a case.
     */
    static final int BLUETOOTH_CLASS_MIURA = 1304;
    static final long CHECK_BLUETOOTH_TIMEOUT_MS = 500;
    static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReaderScannerKt.class, "readers_release"), "ReaderScanner", "getReaderScanner(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    private static final String ZALSAVEL_NAME_PREFIX = "zalsaVel";
    private static final Lazy readerScannerDelegate = LazyKt.lazy(ReaderScannerLogInitializer.INSTANCE);

    /**
     * The companion argument is only the call receiver; each call returns the same cached Log.
     */
    public static final Log getReaderScanner(Log.Companion companion) {
        return (Log) readerScannerDelegate.getValue();
    }
}
