/*
 * Defines the commands the descriptor fetcher sends to a reader: start a batch from a list of
 * commands, run one built command, report the collected descriptors, or report a failure. The
 * private constructor limits the subclasses to the four nested here.
 */
package com.zalsavel.payments.android.payment.vendors.datecs;

import com.zalsavel.payments.android.payment.TransactionFailureReason;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.ReaderCommand;

import java.util.List;

public abstract class DatecsDescriptorsFetcherCommands implements ReaderCommand {

    private DatecsDescriptorsFetcherCommands() {
    }

    public static final class SetBatch extends DatecsDescriptorsFetcherCommands {

        private final List<ParametrisedCommand> commands;

        public SetBatch(List<? extends ParametrisedCommand> commands) {
            // This is an unchecked cast from the wildcard list. The same list object is stored and
            // not copied, so later changes by the caller show through getCommands.
            this.commands = (List<ParametrisedCommand>) commands;
        }

        public final List<ParametrisedCommand> getCommands() {
            return commands;
        }
    }

    public static final class RunCommand extends DatecsDescriptorsFetcherCommands {

        private final ParametrisedCommand.Builder command;

        public RunCommand(ParametrisedCommand.Builder command) {
            this.command = command;
        }

        public final ParametrisedCommand.Builder getCommand() {
            return command;
        }
    }

    public static final class SetHasDescriptors extends DatecsDescriptorsFetcherCommands {

        /**
         * Carries the batch's results list exactly as the fetcher passes it, once there are at
         * least as many results as commands.
         */
        private final List<byte[]> descriptors;

        public SetHasDescriptors(List<byte[]> descriptors) {
            this.descriptors = descriptors;
        }

        public final List<byte[]> getDescriptors() {
            return descriptors;
        }
    }

    public static final class Failed extends DatecsDescriptorsFetcherCommands {
        private final TransactionFailureReason reason;

        public Failed(final TransactionFailureReason reason) {
            this.reason = reason;
        }

        public final TransactionFailureReason getReason() {
            return reason;
        }
    }
}
