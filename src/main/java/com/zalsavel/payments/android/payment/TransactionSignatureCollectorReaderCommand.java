/*
 * Commands that the signature-collection step sends about one transaction. SetUploaded records an
 * upload under a card payment UUID string, and Failed reports a failure with a reason. Both are
 * immutable holders keyed by the transaction UUID.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.ReaderCommand;

import java.util.UUID;

public interface TransactionSignatureCollectorReaderCommand extends ReaderCommand {

    final class SetUploaded implements TransactionSignatureCollectorReaderCommand {

        private final String cardPaymentUUID;
        private final UUID transactionId;

        /**
         * The transaction id comes first and the card payment UUID second, which is the reverse of
         * the field declaration order, so check the order when calling.
         */
        public SetUploaded(UUID transactionId, String cardPaymentUUID) {
            this.transactionId = transactionId;
            this.cardPaymentUUID = cardPaymentUUID;
        }

        public final String getCardPaymentUUID() {
            return this.cardPaymentUUID;
        }

        public final UUID getTransactionId() {
            return this.transactionId;
        }
    }

    final class Failed implements TransactionSignatureCollectorReaderCommand {

        private final TransactionFailureReason reason;
        private final UUID transactionId;

        public Failed(UUID transactionId, TransactionFailureReason reason) {
            this.transactionId = transactionId;
            this.reason = reason;
        }

        public final TransactionFailureReason getReason() {
            return this.reason;
        }

        public final UUID getTransactionId() {
            return this.transactionId;
        }
    }
}
