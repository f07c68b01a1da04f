/*
 * Provides a lazily created log named DatecsTransactionFinishedReporter, reached through a getter
 * that takes Log's companion. The log is built on first access by ReporterLogFactory through
 * kotlin's lazy, and later calls return the same instance. In its default mode, lazy synchronizes
 * that first creation across threads.
 */
package com.zalsavel.payments.android.payment.vendors.datecs;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class DatecsTransactionFinishedReporterKt {

    static final /* synthetic */ KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(DatecsTransactionFinishedReporterKt.class, "payment_release"), "DatecsTransactionFinishedReporter", "getDatecsTransactionFinishedReporter(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    private static final String DATECS_ABORT = "datecs/abort";
    private static final String DATECS_FINALIZE_PAYMENT = "datecs/finalize";
    private static final Lazy DatecsTransactionFinishedReporter$delegate = LazyKt.lazy((Function0) ReporterLogFactory.INSTANCE);

    /**
     * Reads the lazy holder, so the first caller to get here creates the log and every later
     * caller shares it.
     */
    static final Log getDatecsTransactionFinishedReporter(Log.Companion companion) {
        Lazy receiver$iv = DatecsTransactionFinishedReporter$delegate;
        KProperty property$iv = $$delegatedProperties[0];
        return (Log) receiver$iv.getValue();
    }
}
