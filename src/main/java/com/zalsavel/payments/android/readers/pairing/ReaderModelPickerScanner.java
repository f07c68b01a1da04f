/*
 * Declares the contract for scanning for one chosen reader model. Callers start a model, watch the
 * observable state move from Initial to Scanning with its updated list of detected devices, and
 * stop to return to Initial. Scanning also holds the per-model ReaderScanner doing the work.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.payments.android.readers.core.ReaderModel;

import java.util.List;

public interface ReaderModelPickerScanner {

    static abstract class State {

        public static final class Initial extends State {
            public static final Initial INSTANCE = new Initial();

            private Initial() {
                super();
            }
        }

        public static final class Scanning extends State {
            private final ReaderModel model;
            private final List<Device> detected;
            private final ReaderScanner readerScanner;

            public Scanning(ReaderModel readerModel, List<Device> detected, ReaderScanner readerScanner) {
                super();
                this.model = readerModel;
                this.detected = detected;
                this.readerScanner = readerScanner;
            }

            public final ReaderModel getModel() {
                return this.model;
            }

            public final List<Device> getDetected() {
                return this.detected;
            }

            public final ReaderScanner getReaderScanner() {
                return this.readerScanner;
            }
        }

        /**
         * Private constructor: only classes nested in this interface can extend State, so Initial
         * and Scanning are its only kinds.
         */
        private State() {
        }
    }

    com.zalsavel.android.commons.state.State<State> getState();

    void start(ReaderModel readerModel);

    void stop();
}
