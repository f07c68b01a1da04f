/*
 * Declares the manager that reacts to messages a reader reports while a transaction is preparing.
 * It defines the three message kinds, the state that carries one, and the ContinueTransaction
 * command sent back with an updated transaction. The Companion is a function from an events loop
 * to a new TransactionPaymentMessagesManagerImpl.
 */
package com.zalsavel.payments.android.payment.vendors.datecs;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.payment.TransactionInfo;
import com.zalsavel.payments.android.payment.TransactionReaderStates;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

import kotlin.jvm.functions.Function1;

public interface TransactionPaymentMessagesManager extends ReaderStateManager {

    /**
     * Each invoke builds a fresh manager; the single factory instance is exposed through the
     * Companion field.
     */
    static final class Companion implements Function1<EventsLoop, TransactionPaymentMessagesManager> {
        static final Companion $$INSTANCE = new Companion();

        @Override
        public TransactionPaymentMessagesManager invoke(EventsLoop arg) {
            return new TransactionPaymentMessagesManagerImpl(arg);
        }

        private Companion() {
        }
    }

    public static enum MessageType {
        InsertCard,
        UseAnotherCard,
        OnDeviceCVMRequired
    }

    public interface State extends TransactionReaderStates.Preparing {

        public interface MessageFromReader extends TransactionPaymentMessagesManager.State {

            TransactionPaymentMessagesManager.MessageType getMessage();
        }
    }

    abstract class Command implements ReaderCommand {

        private Command() {
        }

        public static final class ContinueTransaction extends Command {

            private final TransactionInfo transaction;

            public ContinueTransaction(final TransactionInfo transaction) {
                this.transaction = transaction;
            }

            public final TransactionInfo getTransaction() {
                return transaction;
            }

            /**
             * Returns fixed text, so logging the command shows its name without printing the
             * transaction.
             */
            @Override
            public String toString() {
                return "ContinueTransaction";
            }
        }
    }

    TransactionPaymentMessagesManager.Companion Companion = TransactionPaymentMessagesManager.Companion.$$INSTANCE;
}
