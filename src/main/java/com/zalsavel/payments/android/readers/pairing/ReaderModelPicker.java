/*
 * Models the step that chooses which reader model to pair: callers send Start, Select or Stop
 * through action() and observe State through getState(). The Internal actions form a separate
 * closed group that carries outcomes such as a missing user config, no models, a list of models,
 * or the devices detected for a model. Companion.create wires a scanner that builds a
 * ReaderScanner for each model, and a filter that narrows the pairing-supported models to the ones
 * the transaction config allows.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.auth.model.TransactionConfig;
import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.core.ReaderModel;

import java.util.List;

import kotlin.jvm.functions.Function1;

public interface ReaderModelPicker {

    Companion Companion = new Companion();

    com.zalsavel.android.commons.state.State<State> getState();

    public void action(Action action);

    // region Action

    public abstract class Action {
        private Action() {

        }

        /**
         * Internal's private constructor limits it to the four nested cases, so code matching on
         * Action can treat Internal as a closed group.
         */
        public abstract static class Internal extends Action {
            private Internal() {

            }

            public static final class NoAvailableModels extends Internal {
                public final static NoAvailableModels INSTANCE = new NoAvailableModels();

                private NoAvailableModels() {

                }

                public String toString() {
                    return "NoAvailableModels";
                }
            }

            public final static class NoUserConfig extends Internal {
                public final static NoUserConfig INSTANCE = new NoUserConfig();

                private NoUserConfig() {

                }

                public String toString() {
                    return "NoUserConfig";
                }
            }

            /**
             * Pairs a model with the devices found for it. toString prints only "Detected", so
             * neither the model nor the device list reaches logs through it.
             */
            public static final class Detected extends Internal {
                private final ReaderModel readerModel;
                private final List<Device> detected;

                public Detected(ReaderModel readerModel, List<Device> detected) {
                    this.readerModel = readerModel;
                    this.detected = detected;
                }

                public final List<Device> getDetected() {
                    return detected;
                }

                public final ReaderModel getReaderModel() {
                    return readerModel;
                }

                public String toString() {
                    return "Detected";
                }
            }

            public final static class AvailableModels extends Internal {
                private final List<ReaderModel> availableModels;

                /**
                 * The list is kept by reference, not copied, so later changes to the caller's list
                 * show through getAvailableModels. The cast only widens the element type that
                 * readers see.
                 */
                @SuppressWarnings("unchecked")
                public AvailableModels(List<? extends ReaderModel> availableModels) {
                    this.availableModels = (List<ReaderModel>) availableModels;
                }

                public final List<ReaderModel> getAvailableModels() {
                    return availableModels;
                }

                public String toString() {
                    return "AvailableModels";
                }
            }
        }

        public static final class Select extends Action {
            private final ReaderModel model;

            public Select(ReaderModel readerModel) {
                this.model = readerModel;
            }

            public final ReaderModel getModel() {
                return model;
            }

            public String toString() {
                return "Select[" + model + "]";
            }
        }

        public final static class Stop extends Action {
            public final static Stop INSTANCE = new Stop();

            private Stop() {

            }

            public String toString() {
                return "Stop";
            }
        }

        public final static class Start extends Action {
            public final static Start INSTANCE = new Start();

            private Start() {

            }

            public String toString() {
                return "Start";
            }
        }
    }

    // endregion

    // region State

    public abstract class State {
        private State() {

        }

        public final static class Initial extends State {
            public final static Initial INSTANCE = new Initial();

            private Initial() {

            }

            public String toString() {
                return "Initial";
            }
        }

        public static final class Done extends State {
            private final ReaderModel model;

            public Done(ReaderModel model) {
                this.model = model;
            }

            public final ReaderModel getModel() {
                return model;
            }

            public String toString() {
                return "Done[" + model + "]";
            }
        }

        public final static class Failed extends State {
            private final Error error;

            public Failed(Error error) {
                this.error = error;
            }

            public final Error getError() {
                return error;
            }

            public String toString() {
                return "Failed[" + error + "]";
            }
        }

        public final static class Loading extends State {
            public final static Loading INSTANCE = new Loading();

            private Loading() {

            }

            public String toString() {
                return "Loading";
            }
        }

        /**
         * toString shows only the count, for example SelectModel[3] for three models. Because
         * toString calls size(), a null list makes it throw NullPointerException.
         */
        public static final class SelectModel extends State {
            private final List<AvailableModel> availableModels;

            public final List<AvailableModel> getAvailableModels() {
                return availableModels;
            }

            public SelectModel(List<AvailableModel> availableModels) {
                this.availableModels = availableModels;
            }

            public String toString() {
                return "SelectModel[" + availableModels.size() + "]";
            }
        }
    }

    // endregion

    public static enum Error {
        Cancelled,
        NoAvailableModel,
        NotAuthenticated
    }

    public static final class Companion {

        private Companion() {

        }

        /**
         * readerScanner is passed on as a factory, so the picker scanner can create a
         * ReaderScanner for any model it is handed. SupportedModelsFilter.INSTANCE holds no state,
         * so every picker shares the same filter object.
         */
        public final ReaderModelPicker create(
                com.zalsavel.android.commons.state.State<UserConfig> userConfig,
                EventsLoop eventsLoop,
                Function1<? super ReaderModel, ? extends ReaderScanner> readerScanner) {
            ReaderModelPickerScanner scanner = new ReaderModelPickerScannerImpl(
                    eventsLoop,
                    readerScanner,
                    null,
                    4,
                    null);
            // Maps a TransactionConfig to the models allowed for pairing; SupportedModelsFilter
            // holds the matching rule.
            Function1<? super TransactionConfig, ? extends List<? extends ReaderModel>> supportedModels =
                    SupportedModelsFilter.INSTANCE;
            return new ReaderModelPickerImpl(supportedModels, userConfig, eventsLoop, scanner);
        }
    }
}
