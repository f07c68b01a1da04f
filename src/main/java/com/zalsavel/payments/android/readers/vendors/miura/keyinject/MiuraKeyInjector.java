/*
 * Declares the surface of the Miura key-injection state manager: the reader states it reports, its
 * error codes, the commands that drive it, and a factory that builds MiuraKeyInjectorImpl.
 * Commands that carry a KeyInjectionConfig, results or an Error have matching states that expose
 * the same kinds of values. SetFailed holds the Error that InjectionFailed returns. Callers get an
 * instance through the Companion field, which supplies the readers collection itself.
 */
package com.zalsavel.payments.android.readers.vendors.miura.keyinject;

import com.zalsavel.android.auth.AuthState;
import com.zalsavel.android.commons.network.Network;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationInfo;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt;

import java.util.List;

public interface MiuraKeyInjector extends ReaderStateManager {

    /**
     * Every state exposes a CardReaderInfo through getInfo. The nested interfaces add only the
     * data that belongs to each stage.
     */
    public interface State extends ReaderState {
        CardReaderInfo getInfo();

        public interface NoKeyInjected extends State {

        }

        public interface InjectedKeyState extends State {

            int getKeyStatus();

        }

        public interface InjectionStarted extends State {

            KeyInjectionConfig getConfig();

        }

        /**
         * Unlike InjectionBatchResult, this state carries the list of commands as well as the
         * results and the config.
         */
        public interface InjectionBatch extends State {

            List<ParametrisedCommand> getCommands();

            KeyInjectionConfig getConfig();

            List<byte[]> getResults();

        }

        public interface InjectionBatchResult extends State {
            KeyInjectionConfig getConfig();

            List<byte[]> getResults();
        }

        public interface InjectionFailed extends State {

            Error getError();

        }
    }

    /**
     * Set through the SetFailed command and read back through InjectionFailed.getError.
     */
    public enum Error {

        EmptyResponse,

        BackendError,

        EmptyContext,

        EmptyPayload,

        UnsupportedConversation,

        NetworkError,

        AuthRequired
    }

    /**
     * The private constructor means only classes nested in this interface can extend Command, so
     * the set of commands a handler must cover is fixed to the seven declared here.
     */
    public abstract class Command implements ReaderCommand {
        private Command() {}

        /**
         * This command carries no data, so one shared INSTANCE serves every use, and the private
         * constructor blocks other instances.
         */
        public static final class FetchKeyState extends Command {
            public static final FetchKeyState INSTANCE = new FetchKeyState();

            private FetchKeyState() {
                super();
            }
        }

        /**
         * Pairs a free-text message with the config for the injection run. Both are stored as
         * given, with no null checks.
         */
        public static final class StartKeyInjection extends Command {
            private final String message;
            private final KeyInjectionConfig config;

            public final String getMessage() {
                return message;
            }

            public final KeyInjectionConfig getConfig() {
                return config;
            }

            public StartKeyInjection(String message, KeyInjectionConfig config) {
                super();
                this.message = message;
                this.config = config;
            }

        }

        public static final class Batch extends Command {
            private final List<ParametrisedCommand> commands;
            private final KeyInjectionConfig config;

            public final List<ParametrisedCommand> getCommands() {
                return commands;
            }

            public final KeyInjectionConfig getConfig() {
                return config;
            }

            @SuppressWarnings("unchecked")
            public Batch(List<? extends ParametrisedCommand> commands, KeyInjectionConfig config) {
                super();
                // The cast keeps the caller's list object instead of copying it. It is unchecked
                // because the wildcard list may have a narrower element type, but getCommands
                // reads it as ParametrisedCommand either way.
                this.commands = (List<ParametrisedCommand>) commands;
                this.config = config;
            }

        }

        /**
         * Holds raw byte-array results together with the config, the same kinds of values
         * InjectionBatchResult exposes.
         */
        public static final class BatchResult extends Command {
            private final List<byte[]> results;
            private final KeyInjectionConfig config;

            public final KeyInjectionConfig getConfig() {
                return config;
            }

            public final List<byte[]> getResults() {
                return results;
            }

            public BatchResult(List<byte[]> results, KeyInjectionConfig config) {
                super();
                this.results = results;
                this.config = config;
            }
        }

        /**
         * Holds a ParametrisedCommand.Builder rather than a built command, so whoever handles it
         * does the building.
         */
        public static final class BatchCommand extends Command {
            private final ParametrisedCommand.Builder command;

            public final ParametrisedCommand.Builder getCommand() {
                return command;
            }

            public BatchCommand(ParametrisedCommand.Builder command) {
                super();
                this.command = command;
            }
        }

        /**
         * Like FetchKeyState, this command has no fields, so a single INSTANCE is shared.
         */
        public static final class SetKeyIsUpToDate extends Command {
            public static final SetKeyIsUpToDate INSTANCE = new SetKeyIsUpToDate();

            private SetKeyIsUpToDate() {
                super();
            }
        }

        public static final class SetFailed extends Command {
            private final Error error;

            public final Error getError() {
                return error;
            }

            public SetFailed(Error error) {
                super();
                this.error = error;
            }
        }
    }

    final class Companion {
        /**
         * This field is package-private, so outside code reaches the singleton only through the
         * public Companion field at the end of the interface.
         */
        static final Companion $$INSTANCE = new Companion();

        private Companion() {}

        /**
         * Takes six dependencies and adds a seventh, the readers from the
         * ReadersManagerKt.getReaders extension called on EventsLoop.Companion. That lookup is
         * evaluated on each invoke.
         */
        public final MiuraKeyInjector invoke(Network network,
                                             AppInfo appInfo,
                                             Platform platform,
                                             Translations translations,
                                             LocationInfo locationInfo,
                                             com.zalsavel.android.commons.state.State<AuthState> authState) {
            return new MiuraKeyInjectorImpl(network,
                                            appInfo,
                                            platform,
                                            translations,
                                            locationInfo,
                                            authState,
                                            ReadersManagerKt.getReaders(EventsLoop.Companion));
        }
    }

    // Qualified so that it is not read as a self-reference of the field below
    Companion Companion = MiuraKeyInjector.Companion.$$INSTANCE;
}
