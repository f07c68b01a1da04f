/*
 * Declares the update session context, the progress states and the commands of a Datecs reader
 * software update. UpdateContext groups the values that stay fixed for one session. Preparing and
 * InProgress each carry that same context, together with the byte responses or results gathered so
 * far, so progress and context travel in one object. The Command subclasses are the actions passed
 * on as ReaderCommand values. Status and Command both have private constructors, so only the
 * classes nested here can extend them. No logic runs here beyond storing arguments and computing
 * InProgress progress.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.update;

import com.zalsavel.android.commons.network.NetworkClient;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus;
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError;

import java.util.List;

public interface DatecsSoftwareUpdater {

    /**
     * Immutable holder with getters only. The session number, context string, finalize command and
     * network client are fixed at construction and shared by every status or command given this
     * instance.
     */
    final class UpdateContext {
        private final long session;
        private final String context;
        private final ParametrisedCommand finalizeCommand;
        private final NetworkClient networkClient;

        public final String getContext() {
            return this.context;
        }

        public final ParametrisedCommand getFinalizeCommand() {
            return this.finalizeCommand;
        }

        public final NetworkClient getNetworkClient() {
            return this.networkClient;
        }

        public final long getSession() {
            return this.session;
        }

        /**
         * Stores all four values as given; none of them is checked for null.
         */
        public UpdateContext(long session, String context, ParametrisedCommand finalizeCommand, NetworkClient networkClient) {
            this.session = session;
            this.context = context;
            this.finalizeCommand = finalizeCommand;
            this.networkClient = networkClient;
        }
    }

    abstract class Status implements ReaderUpdateStatus {
        /**
         * A private constructor can still be called by the nested Preparing and InProgress
         * classes, but no class outside this interface can extend Status.
         */
        private Status() {
        }

        public static final class Preparing extends Status implements ReaderUpdateStatus.InProgress {
            private final UpdateContext context;
            private final List<byte[]> responses;
            private final int progress;

            @Override
            public int getProgress() {
                return this.progress;
            }

            public final List<byte[]> getResponses() {
                return this.responses;
            }

            public final UpdateContext getContext() {
                return this.context;
            }

            /**
             * The responses list is stored as the same object the caller passed, not a copy.
             */
            public Preparing(List<byte[]> responses, UpdateContext context) {
                super();
                this.responses = responses;
                this.context = context;
                // Preparing always reports 0 percent, whatever the responses list holds.
                this.progress = 0;
            }

            public String toString() {
                return "Preparing";
            }
        }

        public static final class InProgress extends Status implements ReaderUpdateStatus.InProgress {
            private final List<byte[]> results;
            private final List<ParametrisedCommand> commands;
            private final UpdateContext context;
            private final int progress;

            public final List<byte[]> getResults() {
                return this.results;
            }

            public final List<ParametrisedCommand> getCommands() {
                return this.commands;
            }

            public final UpdateContext getContext() {
                return this.context;
            }

            @Override
            public int getProgress() {
                return this.progress;
            }

            public InProgress(List<byte[]> results, List<? extends ParametrisedCommand> commands, UpdateContext context) {
                super();
                this.results = results;
                // Unchecked cast that keeps the caller's list object itself, so later changes to
                // that list show through getCommands.
                this.commands = (List<ParametrisedCommand>) commands;
                this.context = context;
                // Percentage of commands that have results, rounded up: 1 of 3 gives 33.3 and then
                // 34, and 3 of 3 gives 100. With both lists empty the double division yields NaN,
                // which the int cast turns into 0.
                this.progress = (int) Math.ceil(100.0 * this.results.size() / this.commands.size());
            }

            public String toString() {
                // Prints the two counts, for example "InProgress 2/5".
                return "InProgress " + this.results.size() + "/" + this.commands.size();
            }
        }
    }

    abstract class Command implements ReaderCommand {
        /**
         * The private constructor limits subclasses to the command classes nested in this
         * interface.
         */
        private Command() {
        }

        public static final class SetInProgress extends Command {
            private final List<ParametrisedCommand> commands;
            private final UpdateContext context;

            public final List<ParametrisedCommand> getCommands() {
                return this.commands;
            }

            public final UpdateContext getContext() {
                return this.context;
            }

            public SetInProgress(List<? extends ParametrisedCommand> commands, UpdateContext context) {
                super();
                // Same unchecked cast as in InProgress; the list is shared with the caller, not
                // copied.
                this.commands = (List<ParametrisedCommand>) commands;
                this.context = context;
            }
        }

        public static final class Reconnect extends Command {
            /**
             * Carries no data, so one shared instance is used and can be compared by identity;
             * Restart, RebootTimeout and SetBatch follow the same pattern.
             */
            public static final Reconnect INSTANCE = new Reconnect();

            private Reconnect() {
                super();
            }
        }

        public static final class Restart extends Command {
            public static final Restart INSTANCE = new Restart();

            private Restart() {
                super();
            }
        }

        public static final class RebootTimeout extends Command {
            public static final RebootTimeout INSTANCE = new RebootTimeout();

            private RebootTimeout() {
                super();
            }
        }

        public static final class SetFailed extends Command {
            private final UpdateReaderError error;

            public final UpdateReaderError getError() {
                return this.error;
            }

            public SetFailed(UpdateReaderError error) {
                super();
                this.error = error;
            }
        }

        public static final class SetRebooting extends Command {
            /**
             * Holds a builder rather than a built ParametrisedCommand, just as RunCommand does.
             */
            private final ParametrisedCommand.Builder command;

            public final ParametrisedCommand.Builder getCommand() {
                return this.command;
            }

            public SetRebooting(ParametrisedCommand.Builder command) {
                super();
                this.command = command;
            }
        }

        public static final class SetBatch extends Command {
            public static final SetBatch INSTANCE = new SetBatch();

            private SetBatch() {
                super();
            }
        }

        public static final class RunCommand extends Command {
            private final ParametrisedCommand.Builder command;

            public final ParametrisedCommand.Builder getCommand() {
                return this.command;
            }

            public RunCommand(ParametrisedCommand.Builder command) {
                super();
                this.command = command;
            }
        }
    }
}
