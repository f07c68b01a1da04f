/*
 * Names the card-removal reader states and places each in TransactionReaderStates. Two are
 * RemoveCard states, waiting for status stays an Approved state, and a removed card is a
 * Completing state.
 */
package com.zalsavel.payments.android.payment;

public interface RemoveCardState {

    public interface CardIsRemoved extends TransactionReaderStates.Completing {
    }

    public interface CardStatus extends TransactionReaderStates.RemoveCard {
    }

    public interface RemoveCardMessageShown extends TransactionReaderStates.RemoveCard {
    }

    public interface WaitingCardStatus extends TransactionReaderStates.Approved {
    }
}
