/*
 * Holds MAX_ATTEMPTS and the MiuraBonder log, which is created on first use, for this package.
 */
package com.zalsavel.payments.android.readers.vendors.miura;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class MiuraReaderBonderKt {
    static final KProperty[] kPropertyArray;
    private static final Lazy miuraBonderDelegate;
    /**
     * A count of 25, readable anywhere in this package.
     */
    static final int MAX_ATTEMPTS = 25;

    /**
     * Ignores the companion argument and returns the single Log that MiuraBonderLogInitializer
     * builds on the first call.
     */
    public static final Log getMiuraBonder(Log.Companion companion) {
        return (Log) miuraBonderDelegate.getValue();
    }

    static {
        // Reflective reference to the MiuraBonder property; the getter reads only the delegate.
        kPropertyArray = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(MiuraReaderBonderKt.class, "readers_release"), "MiuraBonder", "getMiuraBonder(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
        miuraBonderDelegate = LazyKt.lazy(MiuraBonderLogInitializer.INSTANCE);
    }
}
