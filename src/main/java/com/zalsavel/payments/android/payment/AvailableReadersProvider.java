/*
 * Exposes reader discovery as an observable state whose value is one of a closed set of State
 * subclasses: the NotInitialized or Loading singletons, or an AvailableReaders that wraps a list
 * of readers. Consumers observe getState() and branch on the concrete subclass.
 */
package com.zalsavel.payments.android.payment;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public interface AvailableReadersProvider {
    @NotNull
    com.zalsavel.android.commons.state.State<State> getState();

    abstract class State {
        public static final class NotInitialized extends State {
            public static final NotInitialized INSTANCE = new NotInitialized();
            private NotInitialized() {}
        }

        public static final class Loading extends State {
            public static final Loading INSTANCE = new Loading();
            private Loading() {}
        }

        /**
         * The list is stored and returned exactly as passed to the constructor.
         */
        public static final class AvailableReaders extends State {
            private final List<com.zalsavel.payments.android.payment.AvailableReader> readers;

            public AvailableReaders(List<com.zalsavel.payments.android.payment.AvailableReader> readers) {
                this.readers = readers;
            }

            public final List<com.zalsavel.payments.android.payment.AvailableReader> getReaders() {
                return readers;
            }
        }

        /**
         * The private constructor limits State subclasses to the ones nested here.
         */
        private State() {
        }
    }
}
