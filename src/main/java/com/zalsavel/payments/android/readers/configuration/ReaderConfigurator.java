/*
 * Declares the contract and message types for configuring a card reader. ReaderConfigurator is a
 * ReaderStateManager. Its nested Command classes are ReaderCommand values that carry a start
 * request, batches of parametrised commands and their byte-array results, the final named commands
 * with software-update and PIN-bypass settings, and the done, failed or not-configured outcomes.
 * Its State interfaces all extend ReaderState.Configuring, which is how
 * ReaderConfigurationAnalyticsReporter picks Started and Failed out of a reader's state stream.
 * ConfigurationContext pairs a session number with a network client and is carried by Start and
 * the Started, Batch and BatchResult states.
 */
package com.zalsavel.payments.android.readers.configuration;

import com.zalsavel.android.commons.network.NetworkClient;
import com.zalsavel.payments.android.readers.core.NamedCommand;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.core.configuration.PinByPassSupported;
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration;
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface ReaderConfigurator extends ReaderStateManager {

    /**
     * Failure reasons carried by SetFailed and State.Failed; the analytics reporter sends the
     * constant's name, so renaming a constant changes the reported value.
     */
    enum Error {
        EmptySoftwareUpdateCommand,
        EmptyResetDeviceCommand,
        EmptyResponse,
        BackendError,
        EmptyContext,
        EmptyPayload,
        UnsupportedConversation,
        NetworkError,
        AuthRequired,
        InvalidConfiguration
    }

    abstract class Command implements ReaderCommand {
        /**
         * Private, so only the classes nested in this interface can extend Command.
         */
        private Command() {
        }

        /**
         * Opening command; it carries a message and the ConfigurationContext for the run.
         */
        public static final class Start extends Command {

            @NotNull
            private final String message;
            @NotNull
            private final ConfigurationContext context;

            @NotNull
            public final String getMessage() {
                return this.message;
            }

            @NotNull
            public final ConfigurationContext getContext() {
                return this.context;
            }

            public Start(@NotNull String message, @NotNull ConfigurationContext context) {
                super();
                this.message = message;
                this.context = context;
            }

            @NotNull
            public String toString() {
                // Gives only the command name; the message and context stay out of logs.
                return "Configuration.Start";
            }


        }

        /**
         * A list of parametrised commands tagged with a context string, which here is a plain
         * String rather than a ConfigurationContext.
         */
        public static final class Batch extends Command {

            @NotNull
            private final List<ParametrisedCommand> commands;
            @NotNull
            private final String context;

            @NotNull
            public final List<ParametrisedCommand> getCommands() {
                return this.commands;
            }

            @NotNull
            public final String getContext() {
                return this.context;
            }


            @SuppressWarnings("unchecked")
            public Batch(@NotNull List<? extends ParametrisedCommand> commands, @NotNull String context) {
                super();
                // The list is stored as passed, not copied, so later changes by the caller show
                // through getCommands.
                this.commands = (List<ParametrisedCommand>) commands;
                this.context = context;
            }

            @NotNull
            public String toString() {
                return "Configuration.Batch";
            }


        }

        /**
         * Raw byte-array results with the same kind of context string as Batch; the list is stored
         * as passed.
         */
        public static final class BatchResult extends Command {

            @NotNull
            private final List<byte[]> results;
            @NotNull
            private final String context;

            @NotNull
            public final String getContext() {
                return this.context;
            }

            @NotNull
            public final List<byte[]> getResults() {
                return this.results;
            }


            public BatchResult(@NotNull List<byte[]> results, @NotNull String context) {
                super();
                this.results = results;
                this.context = context;
            }

            @NotNull
            public String toString() {
                return "Configuration.BatchResult";
            }


        }

        /**
         * Holds a command builder, not a built ParametrisedCommand.
         */
        public static final class BatchCommand extends Command {

            @NotNull
            private final ParametrisedCommand.Builder command;

            @NotNull
            public final ParametrisedCommand.Builder getCommand() {
                return this.command;
            }


            public BatchCommand(@NotNull ParametrisedCommand.Builder command) {
                super();
                this.command = command;
            }

            @NotNull
            public String toString() {
                return "Configuration.BatchCommand";
            }


        }

        /**
         * Carries the named commands, software-update data and PIN-bypass support;
         * CommunicationFinished exposes the same three values.
         */
        public static final class FinishCommunication extends Command {

            @NotNull
            private final Map<String, NamedCommand> namedCommands;
            @NotNull
            private final ReaderSoftwareUpdate softwareUpdate;
            @NotNull
            private final PinByPassSupported pinByPassSupport;

            @NotNull
            public final Map<String, NamedCommand> getNamedCommands() {
                return this.namedCommands;
            }

            @NotNull
            public final ReaderSoftwareUpdate getSoftwareUpdate() {
                return this.softwareUpdate;
            }

            @NotNull
            public final PinByPassSupported getPinByPassSupport() {
                return this.pinByPassSupport;
            }

            @SuppressWarnings("unchecked")
            public FinishCommunication(@NotNull Map<String, ? extends NamedCommand> namedCommands, @NotNull ReaderSoftwareUpdate softwareUpdate, @NotNull PinByPassSupported pinByPassSupport) {
                super();
                // The map is stored as passed, not copied, so the caller's later changes show
                // through getNamedCommands.
                this.namedCommands = (Map<String, NamedCommand>) namedCommands;
                this.softwareUpdate = softwareUpdate;
                this.pinByPassSupport = pinByPassSupport;
            }

            @NotNull
            public String toString() {
                // Logs show "Configuration.Finish", not the class name.
                return "Configuration.Finish";
            }
        }

        /**
         * Successful outcome carrying the resulting ReaderConfiguration.
         */
        public static final class SetDone extends Command {
            @NotNull
            private final ReaderConfiguration configuration;

            @NotNull
            public final ReaderConfiguration getConfiguration() {
                return this.configuration;
            }

            public SetDone(@NotNull ReaderConfiguration configuration) {
                super();
                this.configuration = configuration;
            }

            @NotNull
            public String toString() {
                return "Configuration.Done";
            }
        }

        /**
         * Failure outcome; the error is one of the Error constants, and message is free text.
         */
        public static final class SetFailed extends Command {

            @NotNull
            private final Error error;
            @NotNull
            private final String message;

            @NotNull
            public final Error getError() {
                return this.error;
            }

            @NotNull
            public final String getMessage() {
                return this.message;
            }


            public SetFailed(@NotNull Error error, @NotNull String message) {
                super();
                this.error = error;
                this.message = message;
            }

            @NotNull
            public String toString() {
                // Includes the error but not the message, for example
                // "Configuration.Failed[NetworkError]".
                return "Configuration.Failed[" + this.error + ']';
            }


        }

        /**
         * Implements ReaderCommand directly instead of extending Command. It is a singleton with a
         * private constructor, so callers use INSTANCE.
         */
        public static final class SetNotConfigured implements ReaderCommand {


            public static final SetNotConfigured INSTANCE;

            @NotNull
            public String toString() {
                return "Configuration.NotConfigured";
            }


            private SetNotConfigured() {
            }

            static {
                Command.SetNotConfigured instance = new Command.SetNotConfigured();
                INSTANCE = instance;
            }
        }


    }

    /**
     * Every configurator state is a ReaderState.Configuring, so the reporter's Configuring reduce
     * receives all of them.
     */
    interface State extends ReaderState.Configuring {

        /**
         * The reporter reads getError from this state when it builds ReaderConfigurationFailed.
         */
        interface Failed extends State {
            @NotNull
            Error getError();
        }

        /**
         * Matching this interface is what moves the analytics state to ReaderConfigurationStarted.
         */
        interface Started extends State {
            @NotNull
            ConfigurationContext getConfigurationContext();
        }

        /**
         * Same three values as the FinishCommunication command.
         */
        interface CommunicationFinished extends State {
            @NotNull
            Map<String, NamedCommand> getNamedCommands();

            @NotNull
            ReaderSoftwareUpdate getSoftwareUpdate();

            @NotNull
            PinByPassSupported getPinByPassSupport();
        }

        /**
         * Batch adds the command list to the context, results and ConfigurationContext found here.
         */
        interface BatchResult extends State {
            @NotNull
            String getContext();

            @NotNull
            List<byte[]> getResults();

            @NotNull
            ConfigurationContext getConfigurationContext();
        }

        interface Batch extends State {
            @NotNull
            String getContext();

            @NotNull
            List<byte[]> getResults();

            @NotNull
            ConfigurationContext getConfigurationContext();

            @NotNull
            List<ParametrisedCommand> getCommands();
        }
    }

    /**
     * Final and without setters; both values are fixed at construction.
     */
    final class ConfigurationContext {
        private final long session;
        private final NetworkClient networkClient;

        public ConfigurationContext(long session, NetworkClient networkClient) {
            this.session = session;
            this.networkClient = networkClient;
        }

        public final long getSession() {
            return session;
        }

        public final NetworkClient getNetworkClient() {
            return networkClient;
        }
    }
}
