/*
 * Reader state manager for the preparation phase, together with its commands and states. The
 * states all sit under Preparing and cover initializing, initialized, failed, and a step that
 * offers a list of card payment apps. The SelectExtApp command names an app by its integer id for
 * one transaction.
 */
package com.zalsavel.payments.android.payment;

import java.util.List;
import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;
import com.zalsavel.payments.android.readers.core.ReaderCommand;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;

public interface TransactionsInitializer extends ReaderStateManager {

    public static abstract class Command implements ReaderCommand {

        /**
         * The private constructor keeps all subclasses nested inside Command. They reach it
         * through the marker constructor by passing null.
         */
        private Command() {
        }

        public Command(DefaultConstructorMarker marker) {
            this();
        }

        public static final class SelectExtApp extends Command {

            private final int appId;
            private final UUID transactionId;

            public SelectExtApp(UUID transactionId, int appId) {
                super(null);
                this.transactionId = transactionId;
                this.appId = appId;
            }

            public final int getAppId() {
                return this.appId;
            }

            public final UUID getTransactionId() {
                return this.transactionId;
            }
        }
    }

    public interface State extends TransactionReaderStates.Preparing {

        public interface Initializing extends State {
        }

        public interface Initialized extends State {
        }

        public interface SelectExtApp extends State {
            List<CardPaymentApp> getApps();
        }

        public interface InitializationFailed extends State {
        }
    }
}
