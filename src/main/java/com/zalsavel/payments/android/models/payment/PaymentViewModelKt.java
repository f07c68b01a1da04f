/*
 * Exposes a lazily created Log for the payment view model through a getter that takes
 * Log.Companion. The first call runs LogProvider, and later calls reuse that same Log.
 */
package com.zalsavel.payments.android.models.payment;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class PaymentViewModelKt {
    /**
     * {@link Log} instance for {@link PaymentViewModel}.
     */
    public static final Log getPaymentViewModel(Log.Companion companion) {
        Lazy<Log> delegate = paymentViewModel$delegate;
        KProperty property = delegatedProperties[0];
        return delegate.getValue();
    }

    private static final Lazy<Log> paymentViewModel$delegate = LazyKt.lazy(LogProvider.INSTANCE);

    /**
     * Kotlin reflection metadata describing the delegated property by its package, name and JVM
     * signature.
     */
    static final KProperty[] delegatedProperties = new KProperty[] {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(PaymentViewModelKt.class, "view-models_release"), "PaymentViewModel", "getPaymentViewModel(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
}
