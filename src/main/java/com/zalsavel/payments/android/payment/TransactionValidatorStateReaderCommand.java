/*
 * Commands about validating a transaction: fail it with a reason, restart it from a
 * TransactionInfo, or mark it validated with an approved payload. Each is an immutable holder that
 * does not override equals. Two commands built from the same values therefore compare unequal.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.ReaderCommand;

import java.util.UUID;

public interface TransactionValidatorStateReaderCommand extends ReaderCommand {

    final class Failed implements TransactionValidatorStateReaderCommand {

        private final UUID id;
        private final TransactionFailureReason reason;

        public Failed(UUID id, TransactionFailureReason reason) {
            this.id = id;
            this.reason = reason;
        }

        public final UUID getId() {
            return this.id;
        }

        public final TransactionFailureReason getReason() {
            return this.reason;
        }
    }

    final class Restart implements TransactionValidatorStateReaderCommand {

        private final TransactionInfo transaction;

        /**
         * Unlike the other two commands, Restart carries a whole TransactionInfo rather than just
         * an id.
         */
        public Restart(TransactionInfo transaction) {
            this.transaction = transaction;
        }

        public final TransactionInfo getTransaction() {
            return this.transaction;
        }
    }

    final class SetValidated implements TransactionValidatorStateReaderCommand {

        private final UUID id;
        private final TransactionApprovedPayload payload;

        public SetValidated(UUID id, TransactionApprovedPayload payload) {
            this.id = id;
            this.payload = payload;
        }

        public final UUID getId() {
            return this.id;
        }

        public final TransactionApprovedPayload getPayload() {
            return this.payload;
        }
    }
}
