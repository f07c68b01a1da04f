package com.zalsavel.payments.android.payment;

/**
 * Completing sub-state after the approved message: the reader shows the thank-you message.
 */
public interface ThankYouMessageState extends TransactionReaderStates.Completing {
    public static interface ThankYouMessageShown extends ThankYouMessageState {
    }
}
