/*
 * Defines the commands sent to a reader during the card-removal step of a transaction: ask for
 * card status, mark the card removed, or show a removal message. Each command carries the id of
 * its transaction. RemoveCardMessageManager issues them through Reader.command as reader states
 * arrive.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.ReaderCommand;

import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class RemoveCardCommand implements ReaderCommand {

    public static final class GetCardStatus extends RemoveCardCommand {
        private final UUID transactionId;

        public final UUID getTransactionId() {
            return this.transactionId;
        }

        public GetCardStatus(UUID transactionId) {
            super(null);
            this.transactionId = transactionId;
        }
    }

    public static final class SetCardIsRemoved extends RemoveCardCommand {
        private final UUID transactionId;

        public final UUID getTransactionId() {
            return this.transactionId;
        }

        public SetCardIsRemoved(UUID transactionId) {
            super(null);
            this.transactionId = transactionId;
        }
    }

    /**
     * Carries text that is already translated, not a resource id.
     */
    public static final class ShowRemoveCardMessage extends RemoveCardCommand {
        private final String message;
        private final UUID transactionId;

        public final String getMessage() {
            return this.message;
        }

        public final UUID getTransactionId() {
            return this.transactionId;
        }

        public ShowRemoveCardMessage(UUID transactionId, String message) {
            super(null);
            this.transactionId = transactionId;
            this.message = message;
        }
    }

    private RemoveCardCommand() {
    }

    /**
     * Nested commands call this with null. The marker is ignored and only routes to the private
     * no-argument constructor.
     */
    public RemoveCardCommand(DefaultConstructorMarker marker) {
        this();
    }
}
