package com.zalsavel.payments.android.payment

import com.zalsavel.payments.android.readers.core.ParametrisedCommand

/**
 * Reader states of the online authorisation: Required carries the card's answer (ARQC) to send
 * to the back-end, Batch the back-end's reader commands with the results gathered so far.
 */
interface TransactionAuthorizerState : TransactionReaderStates {
    val transactionConfig: TransactionConfig

    interface Required : TransactionAuthorizerState {
        val response: List<ByteArray>
    }

    interface Batch : TransactionAuthorizerState {
        val commands: List<ParametrisedCommand>
        val results: List<ByteArray>
    }
}
