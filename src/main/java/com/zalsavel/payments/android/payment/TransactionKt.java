/*
 * Gives the payment code one shared log, reached through getTransaction on Log.Companion. The Lazy
 * delegate is set up in the static initializer, and the log itself is created on the first
 * getTransaction call.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.reflect.KProperty;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

public final class TransactionKt
{
 



/**
 * The companion argument is not read. Every call returns the same Log instance from the lazy
 * delegate.
 */
static public final Log getTransaction(Log.Companion companion) {
 
    return (Log)com.zalsavel.payments.android.payment.TransactionKt.Transaction$delegate.getValue();
}

static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty)Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(TransactionKt.class, "payment_release"), "Transaction", "getTransaction(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
static private final Lazy Transaction$delegate;
static private final int READER_WAITING_TIMEOUT_SEC = 20;


static {

   // Kotlin's lazy with the default mode is synchronized, so concurrent first calls still create
   // only one log.
   Transaction$delegate = LazyKt.lazy((Function0)TransactionLogProvider.INSTANCE);
}

}
