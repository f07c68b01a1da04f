package com.zalsavel.payments.android.models.refunds;

import com.zalsavel.android.commons.util.Log;

import kotlin.e.a.a_2;
import kotlin.e.b.q;
import kotlin.e.b.s;
import kotlin.e_2;
import kotlin.h.f_2;

/**
 * The delegate is built once, when this class is initialised, from the single shared provider
 * instance.
 */
public final class PaymentRefundsViewModelKt {
    static final f_2[] $$delegatedProperties = new f_2[]{((f_2) s.a(new q(s.a(PaymentRefundsViewModelKt.class, "view-models_release"), "PaymentRefundsViewModel", "getPaymentRefundsViewModel(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;")))};
    private static final e_2 PaymentRefundsViewModel$delegate = kotlin.f_2.a((a_2) PaymentRefundsLogProvider.instance);

    /**
     * The companion argument and the property read from the array are never used; the log comes
     * from the delegate alone.
     */
    public static final Log getPaymentRefundsViewModel(Log.Companion companion) {
        e_2 delegate = PaymentRefundsViewModel$delegate;
        f_2 property = $$delegatedProperties[0];
        return (Log) delegate.b();
    }
}
