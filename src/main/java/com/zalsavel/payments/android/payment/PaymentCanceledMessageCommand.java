/*
 * Defines the reader command that asks a reader to show a payment-canceled message, as the only
 * subclass of a closed ReaderCommand hierarchy.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.ReaderCommand;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public abstract class PaymentCanceledMessageCommand implements ReaderCommand {
    /**
     * PaymentCanceledMessageManager builds this command when a reader reports Declined. The
     * message is already-translated text, and the id ties it to the declined transaction.
     */
    public static final class ShowPaymentCanceledMessage extends PaymentCanceledMessageCommand {
        @NotNull
        private final UUID transactionId;
        @NotNull
        private final String message;

        @NotNull
        public final String getMessage() {
            return this.message;
        }

        @NotNull
        public final UUID getTransactionId() {
            return this.transactionId;
        }

        public ShowPaymentCanceledMessage(@NotNull UUID transactionId, @NotNull String message) {
            super();
            this.transactionId = transactionId;
            this.message = message;
        }
    }

    /**
     * The private constructor keeps ShowPaymentCanceledMessage as the only subclass.
     */
    private PaymentCanceledMessageCommand() {
    }
}
