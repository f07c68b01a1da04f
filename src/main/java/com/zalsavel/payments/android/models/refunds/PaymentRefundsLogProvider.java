package com.zalsavel.payments.android.models.refunds;

import com.zalsavel.android.commons.util.Log;

import kotlin.e.a.a_2;
import kotlin.e.b.m_2;

final class PaymentRefundsLogProvider extends m_2 implements a_2 {
    public static final PaymentRefundsLogProvider instance = new PaymentRefundsLogProvider();

    public final Log createLog() {
        // Unlike the readers provider, this log is not enabled here, so it keeps whatever state
        // get returns.
        return Log.Companion_2.get("PaymentRefundsViewModel");
    }

    PaymentRefundsLogProvider() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createLog();
    }
}
