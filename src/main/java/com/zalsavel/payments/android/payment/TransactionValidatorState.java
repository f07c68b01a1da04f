package com.zalsavel.payments.android.payment;

import java.util.List;

/**
 * Reader states of the final validation: Validating carries the reader's results of the
 * back-end's commands, Validated the back-end's approval. Java getters, so that the readers'
 * Kotlin states implement them beside TransactionReaderStates' own.
 */
public interface TransactionValidatorState extends TransactionReaderStates {
    TransactionConfig getTransactionConfig();

    interface Validating extends TransactionValidatorState {
        List<byte[]> getResults();
    }

    interface Validated extends TransactionValidatorState {
        TransactionApprovedPayload getPayload();
    }
}
