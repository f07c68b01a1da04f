/*
 * Holds private constants for a 60-second transaction timeout and two transaction type values.
 */
package com.zalsavel.payments.android.payment.vendors.datecs;

public final class DatecsTransactionsInitializerKt {

    private final static int TRANSACTION_TIMEOUT_SEC = 60;
    private final static int TRANSACTION_TYPE_NO_SCA_CHALLENGE = 0;
    private final static int TRANSACTION_TYPE_SCA_CHALLENGE = 1;
}
