package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Log;

import kotlin.e.b.q;
import kotlin.e.b.s;
import kotlin.e_2;
import kotlin.h.f_2;

public final class TransactionsManagerKt {
    /**
     * Metadata for the Log.Companion extension getter below; only index 0 is used.
     */
    static final f_2[] $$delegatedProperties = {(f_2) s.a(new q(s.a(TransactionsManagerKt.class, "payment_release"), "TransactionsManager", "getTransactionsManager(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    private static final int MAX_FINISHED_TRANSACTIONS = 1;
    private static final e_2 TransactionsManager$delegate = kotlin.f_2.a((kotlin.e.a.a_2) LogProvider.INSTANCE);
    /**
     * Read by TransactionsManager.Companion for every manager it creates.
     */
    static final e_2<EventsLoop> transactionsEventsLoop = kotlin.f_2.a((kotlin.e.a.a_2) EventsLoopProvider.INSTANCE);

    /**
     * The companion argument is never read; the result comes from the static delegate, whose
     * provider asks for the "TransactionsManager" log.
     */
    public static final Log getTransactionsManager(Log.Companion companion) {
        e_2 delegate = TransactionsManager$delegate;
        f_2 property = $$delegatedProperties[0];
        return (Log) delegate.b();
    }
}
