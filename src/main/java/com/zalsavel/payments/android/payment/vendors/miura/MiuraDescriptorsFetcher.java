/*
 * Declares what Miura descriptor fetching works with: the reader states a fetcher reacts to, the
 * commands it sends back to the reader, and a factory for the implementation. An observer watches
 * a reader's state and answers with one of the nested command classes. Each command carries the id
 * of the transaction that caused it.
 */
package com.zalsavel.payments.android.payment.vendors.miura;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.payment.DescriptorsFetcher;
import com.zalsavel.payments.android.payment.TransactionFailureReason;
import com.zalsavel.payments.android.payment.TransactionReaderStates;
import com.zalsavel.payments.android.readers.core.ParametrisedCommand;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.Translations;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.functions.Function0;

public interface MiuraDescriptorsFetcher extends DescriptorsFetcher {
    /**
     * Shared factory entry point; call Companion.invoke(...) to get a new
     * MiuraDescriptorsFetcherImpl.
     */
    Companion Companion = MiuraDescriptorsFetcher.Companion.$$INSTANCE;

    /**
     * Combines the fetching-descriptors and preparing states; the implementation acts only on the
     * CardPresented and Failed subtypes here, plus HasFinalAmount.
     */
    interface State extends TransactionReaderStates.FetchingDescriptors, TransactionReaderStates.Preparing {
        interface CardPresented extends State {
            /**
             * Raw bytes reported for the presented card; for swiped and contactless cards an empty
             * array is turned into an EmptyCardEvent failure rather than a descriptor.
             */
            byte[] getCardEvent();
        }

        interface Failed extends State {
            /**
             * The implementation branches on this code: some values make it wait again, some make
             * it take getResponse() as the single descriptor, and any other value fails the
             * transaction.
             */
            int getStatus();

            byte[] getResponse();
        }
    }

    /**
     * The private constructor means only the nested classes can extend this, so a reader handling
     * these commands only meets the five kinds declared here.
     */
    abstract class Commands implements ReaderCommand {
        public static final class RequestCard extends Commands {
            private final ParametrisedCommand.Builder command;
            /**
             * The implementation sets this true for the contactless start command and false for
             * the insert-or-swipe command.
             */
            private final boolean noResponse;
            private final UUID transactionId;

            public RequestCard(UUID transactionId, ParametrisedCommand.Builder command, boolean noResponse) {
                this.transactionId = transactionId;
                this.command = command;
                this.noResponse = noResponse;
            }

            public final UUID getTransactionId() {
                return transactionId;
            }

            public final ParametrisedCommand.Builder getCommand() {
                return command;
            }

            public final boolean getNoResponse() {
                return noResponse;
            }
        }

        public static final class WaitForCard extends Commands {
            private final UUID transactionId;

            public WaitForCard(UUID transactionId) {
                this.transactionId = transactionId;
            }

            public final UUID getTransactionId() {
                return transactionId;
            }
        }

        public static final class SetHasDescriptors extends Commands {
            /**
             * In the implementation this holds one card event, one failure response, or nothing
             * for a chip card.
             */
            private final List<byte[]> descriptors;
            private final UUID transactionId;

            public SetHasDescriptors(UUID transactionId, List<byte[]> descriptors) {
                this.transactionId = transactionId;
                this.descriptors = descriptors;
            }

            public final UUID getTransactionId() {
                return transactionId;
            }

            public final List<byte[]> getDescriptors() {
                return descriptors;
            }
        }

        public static final class Failed extends Commands {
            private final TransactionFailureReason reason;
            private final UUID transactionId;

            public Failed(UUID transactionId, TransactionFailureReason reason) {
                this.transactionId = transactionId;
                this.reason = reason;
            }

            public final UUID getTransactionId() {
                return transactionId;
            }

            public final TransactionFailureReason getReason() {
                return reason;
            }
        }

        /**
         * Sent by the two-minute timer scheduled after an insert-or-swipe request, with
         * CanceledByReader as its reason.
         */
        public static final class Timeout extends Commands {
            private final TransactionFailureReason reason;
            private final UUID transactionId;

            public Timeout(UUID transactionId, TransactionFailureReason reason) {
                this.transactionId = transactionId;
                this.reason = reason;
            }

            public final UUID getTransactionId() {
                return transactionId;
            }

            public final TransactionFailureReason getReason() {
                return reason;
            }
        }

        private Commands() {
        }
    }

    static final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Builds a new implementation on each call; calendarFactory is called for the current time
         * whenever a contactless request needs its date and time parameters.
         */
        public final MiuraDescriptorsFetcher invoke(Function0<? extends Calendar> calendarFactory, Translations translations, EventsLoop eventsLoop) {
            return new MiuraDescriptorsFetcherImpl(calendarFactory, translations, eventsLoop);
        }
    }
}
