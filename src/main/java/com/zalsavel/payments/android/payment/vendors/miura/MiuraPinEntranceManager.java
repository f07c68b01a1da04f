/*
 * Declares the states and commands for online PIN handling on Miura readers. In CheckingOnlinePin
 * a manager either runs the PIN commands one by one or hands the whole list to online
 * authorisation. Each OnlinePinResponse brings one more reply, and the replies are collected until
 * every command has answered.
 */
package com.zalsavel.payments.android.payment.vendors.miura;

import com.zalsavel.payments.android.payment.TransactionConfig;
import com.zalsavel.payments.android.payment.TransactionReaderStates;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

import java.util.List;
import java.util.UUID;

public interface MiuraPinEntranceManager extends ReaderStateManager {
    interface State extends TransactionReaderStates.PinEntrance {
        /**
         * Its context value chooses, in the implementation, between running PIN commands and
         * online authorisation.
         */
        TransactionConfig getTransactionConfig();

        /**
         * Extends Authorizing, not State, so it is a separate state the manager checks for before
         * OnlinePinResponse.
         */
        interface CheckingOnlinePin extends TransactionReaderStates.Authorizing {
            List<ParametrisedCommand> getCommands();
        }

        interface OnlinePinResponse extends State {
            /**
             * The full command list, in the same order used to pick the next command by reply
             * count.
             */
            List<ParametrisedCommand> getCommands();

            /**
             * The reply to the command just run, which the implementation appends to
             * getResponses().
             */
            byte[] getResponse();

            /**
             * Replies gathered before this one, in command order.
             */
            List<byte[]> getResponses();
        }
    }

    abstract class Command implements ReaderCommand {
        public static final class RunOnlinePinCommand extends Command {
            private final ParametrisedCommand command;
            /**
             * Replies collected so far, carried with the command so the next response state can
             * return them.
             */
            private final List<byte[]> responses;
            private final UUID transactionId;

            public RunOnlinePinCommand(UUID transactionId, ParametrisedCommand command, List<byte[]> responses) {
                this.transactionId = transactionId;
                this.command = command;
                this.responses = responses;
            }

            public final UUID getTransactionId() {
                return transactionId;
            }

            public final ParametrisedCommand getCommand() {
                return command;
            }

            public final List<byte[]> getResponses() {
                return responses;
            }
        }

        public static final class OnlinePinDone extends Command {
            /**
             * All collected replies, one per command, in command order.
             */
            private final List<byte[]> responses;
            private final UUID transactionId;

            public OnlinePinDone(UUID transactionId, List<byte[]> responses) {
                this.transactionId = transactionId;
                this.responses = responses;
            }

            public final UUID getTransactionId() {
                return transactionId;
            }

            public final List<byte[]> getResponses() {
                return responses;
            }
        }

        public static final class RunOnlineAuth extends Command {
            /**
             * The whole command list is handed over together with the transaction config, instead
             * of being run one at a time.
             */
            private final List<ParametrisedCommand> commands;
            private final TransactionConfig config;
            private final UUID transactionId;

            public RunOnlineAuth(UUID transactionId, List<? extends ParametrisedCommand> commands, TransactionConfig config) {
                this.transactionId = transactionId;
                this.commands = (List<ParametrisedCommand>) commands;
                this.config = config;
            }

            public final UUID getTransactionId() {
                return transactionId;
            }

            public final List<ParametrisedCommand> getCommands() {
                return commands;
            }

            public final TransactionConfig getConfig() {
                return config;
            }
        }

        /**
         * Only the three nested command classes can extend Command.
         */
        private Command() {
        }
    }
}
