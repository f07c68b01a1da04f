/*
 * Keeps string constants for failure reasons, the miura abort and finalize endpoint paths, and a
 * logger for the finished reporter that is built on first use.
 */
package com.zalsavel.payments.android.payment.vendors.miura;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class MiuraTransactionFinishedReporterKt {
    /**
     * Reflective reference to the logger property, carrying the getter's JVM signature; index 0 is
     * its only entry.
     */
    static final KProperty[] $$delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(MiuraTransactionFinishedReporterKt.class, "payment_release"), "MiuraTransactionFinishedReporterLogger", "getMiuraTransactionFinishedReporterLogger(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    /**
     * Each failure code's value spells its constant's name exactly, so renaming a constant does
     * not by itself change the string.
     */
    private static final String FAILURE_REASON_INVALID_ACCOUNT = "INVALID_ACCOUNT";
    private static final String FAILURE_REASON_NO_INTERNET_CONNECTION = "NO_INTERNET_CONNECTION";
    private static final String FAILURE_REASON_PAYMENT_DECLINED_BY_BACKEND = "PAYMENT_DECLINED_BY_BACKEND";
    private static final String FAILURE_REASON_READER_ERROR = "READER_ERROR";
    private static final String FAILURE_REASON_READER_NOT_CONNECTED = "READER_NOT_CONNECTED";
    private static final String FAILURE_REASON_SIGNATURE_TIMEOUT = "SIGNATURE_TIMEOUT";
    private static final String FAILURE_REASON_TECHNICAL_ERROR = "TECHNICAL_ERROR";
    private static final String FAILURE_REASON_UNSUPPORTED_CURRENCY = "UNSUPPORTED_CURRENCY";
    private static final String FAILURE_REASON_USER_ABORTED = "USER_ABORTED";
    private static final String FAILURE_REASON_VALIDATION_FAILED = "VALIDATION_FAILED";
    /**
     * Relative endpoint paths with no leading slash.
     */
    private static final String MIURA_ABORT_ENDPOINT = "miura/abort";
    private static final String MIURA_FINALIZE_ENDPOINT = "miura/finalize";
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still build only one Log
     * through the provider.
     */
    private static final Lazy MiuraTransactionFinishedReporterLogger$delegate = LazyKt.lazy(MiuraTransactionFinishedReporterLoggerProvider.INSTANCE);

    /**
     * The companion argument is never read; every call returns the delegate's single cached Log.
     */
    static final Log getMiuraTransactionFinishedReporterLogger(Log.Companion companion) {
        Lazy delegate = MiuraTransactionFinishedReporterLogger$delegate;
        KProperty property = $$delegatedProperties[0];

        return (Log)delegate.getValue();
    }
}
