package com.zalsavel.payments.android.payment;

import com.zalsavel.android.commons.util.Log;

import kotlin.e.b.q;
import kotlin.e.b.s;
import kotlin.e_2;
import kotlin.h.f_2;

public final class TransactionKt
{
 



/**
 * The companion argument is never read. Every call returns the log held by the delegate, which is
 * built once in the static initializer.
 */
static public final Log getTransaction(Log.Companion companion) {
 
    return (Log)com.zalsavel.payments.android.payment.TransactionKt.Transaction$delegate.b();
}

static final f_2[] $$delegatedProperties = new f_2[]{(f_2)s.a(new q(s.a(TransactionKt.class, "payment_release"), "Transaction", "getTransaction(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
static private final e_2 Transaction$delegate;
static private final int READER_WAITING_TIMEOUT_SEC = 20;


static {

   // The delegate gets its log from the shared provider below.
   Transaction$delegate = kotlin.f_2.a((kotlin.e.a.a_2)TransactionLogProvider.INSTANCE);
}

}
