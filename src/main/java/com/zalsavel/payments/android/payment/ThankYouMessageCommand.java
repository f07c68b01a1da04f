/*
 * Defines the command that asks a reader to show a thank-you message for a transaction.
 * ThankYouMessageManager builds it with translated text once the approved message has been shown.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.ReaderCommand;

import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ThankYouMessageCommand implements ReaderCommand {

    public static final class ShowThankYouMessage extends ThankYouMessageCommand {
        private final String message;
        private final UUID transactionId;

        public final String getMessage() {
            return this.message;
        }

        public final UUID getTransactionId() {
            return this.transactionId;
        }

        public ShowThankYouMessage(UUID transactionId, String message) {
            super(null);
            this.transactionId = transactionId;
            this.message = message;
        }
    }

    private ThankYouMessageCommand() {
    }

    /**
     * Subclasses pass null; the marker only selects this constructor, which delegates to the
     * private one.
     */
    public ThankYouMessageCommand(DefaultConstructorMarker marker) {
        this();
    }
}
