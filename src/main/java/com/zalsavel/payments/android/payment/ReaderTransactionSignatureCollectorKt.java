/*
 * Holds a lazily created signature-collector Log and maps reader models to a signature URL path.
 * The Log is built on the first getReaderSignatureCollector call by
 * ReaderSignatureCollectorSupplier through Kotlin's lazy, and later calls return that same
 * instance. getSignatureUrl sorts Miura and Datecs models into two fixed paths and rejects every
 * other model.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.util.Log;
import com.zalsavel.payments.android.readers.core.ReaderModel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class ReaderTransactionSignatureCollectorKt {
    private static final String DATECS_SIGNATURE_URL = "datecs/signature";
    private static final long INTERVAL_M = 3;
    private static final String MIURA_SIGNATURE_URL = "miura/signature";
    private static final String TAG_PREFIX = "signature_timeout_";
    static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(ReaderTransactionSignatureCollectorKt.class, "payment_release"), "ReaderSignatureCollector", "getReaderSignatureCollector(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still run the supplier only
     * once.
     */
    private static final Lazy ReaderSignatureCollector$delegate = LazyKt.lazy((Function0) ReaderSignatureCollectorSupplier.INSTANCE);

    /**
     * Returns the cached Log, creating it through the supplier on the first access.
     */
    public static final Log getReaderSignatureCollector(Log.Companion companion) {
        Lazy lazy = ReaderSignatureCollector$delegate;
        KProperty property = $$delegatedProperties[0];
        return (Log) lazy.getValue();
    }

    /**
     * For example, Miura and MiuraContactless both give "miura/signature", and DatecsTouchV1 gives
     * "datecs/signature".
     */
    static final String getSignatureUrl(ReaderModel model) {
        switch (model) {
            case Miura:
            case MiuraContactless:
                return MIURA_SIGNATURE_URL;
            case DatecsV1:
            case DatecsV2:
            case DatecsTouchV1:
                return DATECS_SIGNATURE_URL;
            default:
                // Any other non-null model throws an AssertionError, so callers may pass only the
                // listed Miura or Datecs models. A null model fails earlier, in the switch itself.
                throw new AssertionError("Not supported model " + model);
        }
    }
}
