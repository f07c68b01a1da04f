/*
 * Provides a Log for reader transaction validation. ReaderTransactionValidatorSupplier creates it
 * once, on first access, through Kotlin's lazy, and every later getReaderTransactionValidator call
 * shares it.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class ReaderTransactionValidatorKt {
    static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReaderTransactionValidatorKt.class, "payment_release"), "ReaderTransactionValidator", "getReaderTransactionValidator(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    /**
     * The delegate runs the supplier only on the first getValue call; later calls from any thread
     * return the stored Log.
     */
    private static final Lazy ReaderTransactionValidator$delegate = LazyKt.lazy((Function0) ReaderTransactionValidatorSupplier.INSTANCE);

    public static final Log getReaderTransactionValidator(Log.Companion companion) {
        Lazy lazy = ReaderTransactionValidator$delegate;
        KProperty property = $$delegatedProperties[0];
        return (Log) lazy.getValue();
    }
}
