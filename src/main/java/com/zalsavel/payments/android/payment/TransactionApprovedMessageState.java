/*
 * Marker interfaces for the completing stage: approved message currently showing, and approved
 * message already shown.
 */
package com.zalsavel.payments.android.payment;

public interface TransactionApprovedMessageState extends TransactionReaderStates.Completing {
    public static interface ShowingApprovedMessage extends TransactionApprovedMessageState {
    }

    public static interface ApprovedMessageShown extends TransactionApprovedMessageState {
    }
}
