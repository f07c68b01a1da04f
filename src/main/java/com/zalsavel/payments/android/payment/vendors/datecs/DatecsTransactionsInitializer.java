/*
 * Declares the Datecs-specific transaction initializer contract. It includes a factory that builds
 * the implementation from a network, a calendar provider, translations and an events loop. It also
 * includes two end states, canceled and confirmed, each exposing the reader response, payment
 * method, descriptors and a context string. Finally, it includes the commands used during
 * initialization: fail with a reason, request validation or authorization of a reader response
 * under a transaction id and config, or run one parametrised command tagged with a context. The
 * Companion field gives callers a single factory instance.
 */
package com.zalsavel.payments.android.payment.vendors.datecs;

import com.zalsavel.android.commons.network.Network;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.payment.PaymentMethod;
import com.zalsavel.payments.android.payment.TransactionConfig;
import com.zalsavel.payments.android.payment.TransactionFailureReason;
import com.zalsavel.payments.android.payment.TransactionsInitializer;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.Translations;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.functions.Function0;

public interface DatecsTransactionsInitializer extends TransactionsInitializer {

    /**
     * The private constructor leaves $$INSTANCE as the only instance of this factory holder.
     */
    public static final class Companion {

        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Each call creates a new DatecsTransactionsInitializerImpl; nothing is cached between
         * calls.
         */
        public final DatecsTransactionsInitializer invoke(Network network,
                                                                          Function0<? extends Calendar> calendarProvider,
                                                                          Translations translations,
                                                                          EventsLoop eventsLoop) {
            return new DatecsTransactionsInitializerImpl(network, calendarProvider, translations, eventsLoop);
        }
    }

    public interface State extends TransactionsInitializer.State {

        /**
         * The canceled and confirmed states expose the same four values, so code reading them can
         * handle both alike and differ only by which type it matched.
         */
        public interface TransactionCanceled extends DatecsTransactionsInitializer.State {

            List<byte[]> getResponse();

            PaymentMethod getMethod();

            List<byte[]> getDescriptors();

            String getContext();
        }

        public interface TransactionConfirmed extends DatecsTransactionsInitializer.State {
            List<byte[]> getResponse();

            PaymentMethod getMethod();

            List<byte[]> getDescriptors();

            String getContext();
        }
    }

    /**
     * The private constructor limits the command subclasses to the four nested here.
     */
    public static abstract class Command implements ReaderCommand {

        private Command() {
        }

        public static final class Failed extends Command {

            private final TransactionFailureReason reason;

            public Failed(final TransactionFailureReason reason) {
                this.reason = reason;
            }

            public final TransactionFailureReason getReason() {
                return reason;
            }
        }

        /**
         * RequestValidation and RequestAuth carry identical data; only the command class tells the
         * receiver which step is being requested.
         */
        public static final class RequestValidation extends Command {

            private final UUID transactionId;
            private final TransactionConfig config;
            /**
             * Holds the reader response bytes as the same list object passed in, without a copy.
             */
            private final List<byte[]> response;

            public RequestValidation(final UUID transactionId,
                                     final TransactionConfig config,
                                     final List<byte[]> response) {
                this.transactionId = transactionId;
                this.config = config;
                this.response = response;
            }

            public final TransactionConfig getConfig() {
                return config;
            }

            public final List<byte[]> getResponse() {
                return response;
            }

            public final UUID getTransactionId() {
                return transactionId;
            }
        }

        public static final class RequestAuth extends Command {

            private final UUID transactionId;
            private final TransactionConfig config;
            private final List<byte[]> response;

            public RequestAuth(final UUID transactionId,
                               final TransactionConfig config,
                               final List<byte[]> response) {
                this.transactionId = transactionId;
                this.config = config;
                this.response = response;
            }

            public final TransactionConfig getConfig() {
                return config;
            }

            public final List<byte[]> getResponse() {
                return response;
            }

            public final UUID getTransactionId() {
                return transactionId;
            }
        }

        public static final class RunCommand extends Command {

            private final ParametrisedCommand.Builder command;
            /**
             * A free-form tag carried alongside the command; nothing in this type checks or
             * interprets it.
             */
            private final String context;

            public RunCommand(final ParametrisedCommand.Builder command,
                              final String context) {
                this.command = command;
                this.context = context;
            }

            public final ParametrisedCommand.Builder getCommand() {
                return command;
            }

            public final String getContext() {
                return context;
            }
        }
    }

    /**
     * Interface fields are implicitly public static final, so callers build an initializer with
     * DatecsTransactionsInitializer.Companion.invoke(...).
     */
    DatecsTransactionsInitializer.Companion Companion = DatecsTransactionsInitializer.Companion.$$INSTANCE;
}
