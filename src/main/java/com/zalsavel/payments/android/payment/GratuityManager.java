/*
 * Declares the contract for a reader state manager that handles tips during a transaction: the
 * reader states it exposes and the commands it accepts. Each command carries either the whole
 * transaction or only its id, and Command's private constructor closes the command hierarchy. A
 * GratuityProvided state reports how the tip request ended as a GratuityStatus, along with the
 * gratuity amount.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public interface GratuityManager extends ReaderStateManager {
    /**
     * Every State is also a RequestingGratuity transaction state, so observers matching that
     * broader type see these states too.
     */
    public interface State extends TransactionReaderStates.RequestingGratuity {
        /**
         * Unlike its siblings, HasGratuityValue extends TransactionReaderStates directly, so it is
         * neither a State nor a RequestingGratuity state.
         */
        public interface HasGratuityValue extends TransactionReaderStates {
        }

        /**
         * The error state is a GratuityValueInvalid state, so code that handles invalid values
         * also receives it.
         */
        public interface ShowingError extends TransactionReaderStates.RequestingGratuity.GratuityValueInvalid {
        }

        /**
         * Carries the request outcome as a GratuityStatus and the tip amount as a long.
         */
        public interface GratuityProvided extends State {
            @NotNull
            GratuityStatus getStatus();

            long getGratuity();
        }
    }

    abstract class Command implements ReaderCommand {
        /**
         * Asks the reader to request a tip for the transaction in the given way. The command
         * builder is stored as given and, unlike the other two fields, is not marked NotNull.
         */
        public static final class RequestGratuity extends Command {
            @NotNull
            private final TransactionInfo transaction;
            @NotNull
            private final GratuityRequestType requestType;
            private final ParametrisedCommand.Builder command;

            @NotNull
            public final ParametrisedCommand.Builder getCommand() {
                return this.command;
            }

            @NotNull
            public final GratuityRequestType getRequestType() {
                return this.requestType;
            }

            @NotNull
            public final TransactionInfo getTransaction() {
                return this.transaction;
            }

            public RequestGratuity(@NotNull TransactionInfo transaction,
                                   @NotNull GratuityRequestType requestType,
                                   ParametrisedCommand.Builder command) {
                super();
                this.transaction = transaction;
                this.requestType = requestType;
                this.command = command;
            }
        }

        /**
         * Passes the full transaction to the reader so it can set the tip value.
         */
        public static final class SetGratuityValue extends Command {
            @NotNull
            private final TransactionInfo transaction;

            @NotNull
            public final TransactionInfo getTransaction() {
                return this.transaction;
            }

            public SetGratuityValue(@NotNull TransactionInfo transaction) {
                super();
                this.transaction = transaction;
            }
        }

        /**
         * Shows an invalid-tip message for the transaction. The error object supplies its own
         * translated title and description alongside this message text.
         */
        public static final class ShowErrorMessage extends Command {
            @NotNull
            private final UUID transactionId;
            @NotNull
            private final String message;
            @NotNull
            private final GratuityValueError error;

            @NotNull
            public final GratuityValueError getError() {
                return this.error;
            }

            @NotNull
            public final String getMessage() {
                return this.message;
            }

            @NotNull
            public final UUID getTransactionId() {
                return this.transactionId;
            }

            public ShowErrorMessage(@NotNull UUID transactionId,
                                    @NotNull String message,
                                    @NotNull GratuityValueError error) {
                super();
                this.transactionId = transactionId;
                this.message = message;
                this.error = error;
            }
        }

        /**
         * Ends the tip step with a failure reason and identifies the transaction by id only.
         */
        public static final class Failed extends Command {
            @NotNull
            private final UUID transactionId;
            @NotNull
            private final TransactionFailureReason reason;

            @NotNull
            public final TransactionFailureReason getReason() {
                return this.reason;
            }

            @NotNull
            public final UUID getTransactionId() {
                return this.transactionId;
            }

            public Failed(@NotNull UUID transactionId, @NotNull TransactionFailureReason reason) {
                super();
                this.transactionId = transactionId;
                this.reason = reason;
            }
        }

        /**
         * The private constructor limits Command subclasses to the four nested here.
         */
        private Command() {
        }
    }

    /**
     * The outcome reported by GratuityProvided.getStatus.
     */
    public enum GratuityStatus {
        Ok,
        Timeout,
        Canceled,
        GeneralError
    }
}
