/*
 * Defines the states and commands of a ReaderStateManager that works while a reader is in a
 * configuring state. Its State values are Fetch or Batch, and each carries the ReaderConfiguration
 * in force. A Batch state also exposes a context string, the commands and a list of raw byte
 * results. The Command subclasses are the messages it emits: run a single command, send a batch
 * under a context, report a finished ReaderUpdateStatus, or fail with a configurator error and a
 * message.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.update;

import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration;
import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus;

import java.util.List;

public interface DatecsUpdateDescriptorsFetcher extends ReaderStateManager {

    /**
     * Every state is a Configuring reader state and must supply the configuration it works with.
     */
    interface State extends ReaderState.Configuring {

        /**
         * Exposes a context string, a command list and a list of raw byte results; the interface
         * sets no rule on how the two lists line up.
         */
        interface Batch extends State {
            String getContext();

            List<ParametrisedCommand> getCommands();

            List<byte[]> getResults();
        }

        /**
         * Declares nothing beyond State, so a Fetch state differs from any other State only by its
         * type.
         */
        interface Fetch extends State {
        }

        ReaderConfiguration getConfiguration();
    }

    abstract class Command implements ReaderCommand {
        /**
         * The private constructor limits subclasses to the four classes nested below.
         */
        private Command() {
        }

        public static final class Failed extends Command {
            private final ReaderConfigurator.Error error;
            private final String message;

            public final ReaderConfigurator.Error getError() {
                return this.error;
            }

            public final String getMessage() {
                return this.message;
            }

            /**
             * Stores both values as given; nothing checks them for null.
             */
            public Failed(ReaderConfigurator.Error error, String message) {
                super();
                this.error = error;
                this.message = message;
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

        public static final class Done extends Command {
            private final ReaderUpdateStatus status;

            public final ReaderUpdateStatus getStatus() {
                return this.status;
            }

            /**
             * Any ReaderUpdateStatus fits here, including the Status classes of
             * DatecsSoftwareUpdater, which implement that interface.
             */
            public Done(ReaderUpdateStatus status) {
                super();
                this.status = status;
            }
        }

        public static final class Batch extends Command {
            private final String context;
            private final List<ParametrisedCommand> commands;

            public final List<ParametrisedCommand> getCommands() {
                return this.commands;
            }

            public final String getContext() {
                return this.context;
            }

            public Batch(String context, List<? extends ParametrisedCommand> commands) {
                super();
                this.context = context;
                // Unchecked cast of the caller's list; no copy is made, so changes the caller
                // makes later are visible through getCommands.
                this.commands = (List<ParametrisedCommand>) commands;
            }
        }
    }
}
