package com.zalsavel.payments.android.payment;

/**
 * Sub-states of a declined payment while the reader shows that it was canceled.
 */
public interface PaymentCanceledMessageState extends TransactionReaderStates {
    public static interface PaymentCanceledMessageShown extends PaymentCanceledMessageState {
    }
}
