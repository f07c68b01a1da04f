/*
 * Holds refund constants, namely two relative card-payment resource paths and a limit of one
 * finished refund, and exposes the shared RefundsManager log.
 */
package com.zalsavel.payments.android.payment.refunds;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class RefundsManagerKt {

    private static final int MAX_FINISHED_REFUNDS = 1;
    private static final String URL_SUN_CHECK_REFUNDABLE_CARD_PAYMENT = "resources/payment/card/refundable";
    private static final String URL_SUN_READ_CARD_PAYMENT = "resources/payment/card";

    // The log is created on first access
    private static final Lazy<Log> RefundsManager$delegate = LazyKt.lazy(RefundsLogProvider.INSTANCE);

    /**
     * The companion argument is not used; every call returns the same log, created lazily on the
     * first call.
     */
    public static final Log getRefundsManager(Log.Companion companion) {
        return RefundsManager$delegate.getValue();
    }
}
