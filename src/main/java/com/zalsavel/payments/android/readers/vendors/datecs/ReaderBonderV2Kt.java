/*
 * Provides a Log named "DatecsV2Bonder" through a static getter that takes a Log.Companion. The
 * first call runs DatecsV2BonderLogFactory, and later calls return the same Log from the lazy
 * delegate.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

@SuppressWarnings("ClassName")
public final class ReaderBonderV2Kt {
    /**
     * Property metadata for the lazy log; the getter does not read it.
     */
    static final KProperty[] delegatedProperties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReaderBonderV2Kt.class, "readers_release"), "DatecsV2Bonder", "getDatecsV2Bonder(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))
    };
    /**
     * Kotlin lazy with no mode argument is synchronized, so concurrent first calls still create
     * one Log.
     */
    private static final Lazy DatecsV2Bonder$delegate = LazyKt.lazy(DatecsV2BonderLogFactory.INSTANCE);

    /**
     * The companion argument is never read; it only gives Kotlin callers extension syntax on
     * Log.Companion.
     */
    public final static Log getDatecsV2Bonder(Log.Companion companion) {
        return (Log) DatecsV2Bonder$delegate.getValue();
    }
}
