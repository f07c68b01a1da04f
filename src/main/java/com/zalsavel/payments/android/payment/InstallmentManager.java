/*
 * Declares the contract for a reader state manager that handles choosing an installment plan: the
 * reader states it exposes and the commands it accepts. Commands identify the transaction either
 * by UUID or by the whole TransactionInfo. Command's private constructor closes the command
 * hierarchy.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public interface InstallmentManager extends ReaderStateManager {
    /**
     * Every State is also a SelectingInstallment transaction state, so observers matching that
     * broader type see these states too.
     */
    public interface State extends TransactionReaderStates.SelectingInstallment {
        /**
         * This interface extends TransactionReaderStates directly rather than State, so it is not
         * a SelectingInstallment state. It exposes the option that was chosen.
         */
        public interface InstallmentSelected extends TransactionReaderStates {
            @NotNull
            InstallmentOption getOption();
        }

        /**
         * A subtype of State with no added members; it can be matched by type alone.
         */
        public interface WaitingForInstallment extends State {
        }
    }

    abstract class Command implements ReaderCommand {
        /**
         * Reports the chosen option for the transaction with the given id.
         */
        public static final class SelectInstallment extends Command {
            @NotNull
            private final UUID id;
            @NotNull
            private final InstallmentOption option;

            @NotNull
            public final UUID getId() {
                return this.id;
            }

            @NotNull
            public final InstallmentOption getOption() {
                return this.option;
            }

            public SelectInstallment(@NotNull UUID id, @NotNull InstallmentOption option) {
                super();
                this.id = id;
                this.option = option;
            }
        }

        /**
         * Offers the installment options together with a message to show. The list reference is
         * stored as passed in, with no copy.
         */
        public static final class WaitForInstallment extends Command {
            @NotNull
            private final UUID id;
            @NotNull
            private final List<InstallmentOption> options;
            @NotNull
            private final String message;

            @NotNull
            public final UUID getId() {
                return this.id;
            }

            @NotNull
            public final String getMessage() {
                return this.message;
            }

            @NotNull
            public final List<InstallmentOption> getOptions() {
                return this.options;
            }

            public WaitForInstallment(@NotNull UUID id, @NotNull List<InstallmentOption> options, @NotNull String message) {
                super();
                this.id = id;
                this.options = options;
                this.message = message;
            }
        }

        /**
         * Carries the whole TransactionInfo rather than only its id.
         */
        public static final class SetFinalAmount extends Command {
            @NotNull
            private final TransactionInfo transaction;

            @NotNull
            public final TransactionInfo getTransaction() {
                return this.transaction;
            }

            public SetFinalAmount(@NotNull TransactionInfo transaction) {
                super();
                this.transaction = transaction;
            }
        }

        /**
         * Has the same shape as GratuityManager's Failed command but is a separate type, so each
         * manager's failures can be told apart by class.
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
}
