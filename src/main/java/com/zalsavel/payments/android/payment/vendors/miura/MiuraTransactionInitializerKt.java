/*
 * Exposes a logger tagged MiuraTransactionInitializer that the Lazy delegate builds once through
 * MiuraTransactionInitializerLoggerProvider on first call and returns unchanged afterwards.
 */
package com.zalsavel.payments.android.payment.vendors.miura;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class MiuraTransactionInitializerKt {
    static final KProperty[] $$delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(MiuraTransactionInitializerKt.class, "payment_release"), "MiuraTransactionInitializer", "getMiuraTransactionInitializer(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    private static final Lazy MiuraTransactionInitializer$delegate = LazyKt.lazy(MiuraTransactionInitializerLoggerProvider.INSTANCE);

    /**
     * Public, unlike the package-private finished-reporter getter; the Log.Companion argument is
     * never read.
     */
    public static final Log getMiuraTransactionInitializer(Log.Companion companion) {
        Lazy delegate = MiuraTransactionInitializer$delegate;
        KProperty property = $$delegatedProperties[0];

        return (Log)delegate.getValue();
    }
}
