package com.zalsavel.payments.android.payment

/**
 * Reader states of the final validation: Validating carries the reader's results of the
 * back-end's commands, Validated the back-end's approval.
 */
interface TransactionValidatorState : TransactionReaderStates {
    val transactionConfig: TransactionConfig

    interface Validating : TransactionValidatorState {
        val results: List<ByteArray>
    }

    interface Validated : TransactionValidatorState {
        val payload: TransactionApprovedPayload
    }
}
