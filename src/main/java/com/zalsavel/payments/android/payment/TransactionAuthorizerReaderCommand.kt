package com.zalsavel.payments.android.payment

import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.ReaderCommand
import java.util.UUID

/** What the authoriser tells the reader: run the back-end's commands, or fail the transaction. */
interface TransactionAuthorizerReaderCommand : ReaderCommand {

    class Failed(val id: UUID, val reason: TransactionFailureReason) : TransactionAuthorizerReaderCommand

    class Batch(
        val id: UUID,
        val commands: List<ParametrisedCommand>,
        val transactionConfig: TransactionConfig
    ) : TransactionAuthorizerReaderCommand

    class RunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : TransactionAuthorizerReaderCommand

    class BatchDone(val id: UUID) : TransactionAuthorizerReaderCommand
}
