/*
 * Package-level holders for the shared transactions events loop and the manager's log. Both are
 * built lazily on first access through the provider singletons, so neither is created until
 * something asks for it.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.reflect.KProperty;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

public final class TransactionsManagerKt {
    static final KProperty[] $$delegatedProperties = {(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(TransactionsManagerKt.class, "payment_release"), "TransactionsManager", "getTransactionsManager(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    private static final int MAX_FINISHED_TRANSACTIONS = 1;
    private static final Lazy TransactionsManager$delegate = LazyKt.lazy((Function0) LogProvider.INSTANCE);
    static final Lazy<EventsLoop> transactionsEventsLoop = LazyKt.lazy((Function0) EventsLoopProvider.INSTANCE);

    /**
     * The companion argument is never read. It only lets the accessor be called on Log.Companion,
     * and every call returns the same cached log.
     */
    public static final Log getTransactionsManager(Log.Companion companion) {
        Lazy delegate = TransactionsManager$delegate;
        KProperty property = $$delegatedProperties[0];
        return (Log) delegate.getValue();
    }
}
