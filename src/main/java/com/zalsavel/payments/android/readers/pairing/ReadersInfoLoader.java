/*
 * Declares the contract of a loader that lists known card readers: callers send commands through
 * action and observe progress through getState, and the nested Action and State hierarchies are
 * the whole vocabulary of that exchange. Public actions are Start, Stop and Forget. Internal
 * actions report outcomes such as requirement checks and loaded readers, and most of them have a
 * State of the same name that carries the same data. Companion.create is the only way shown to
 * obtain an instance, and it wires an events loop, a requirements checker and a readers manager
 * into the implementation.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.CardReaderState;
import com.zalsavel.payments.android.readers.core.Requirement;
import com.zalsavel.payments.android.readers.core.RequirementsChecker;
import com.zalsavel.payments.android.readers.manager.ReadersManager;

import java.util.List;

public interface ReadersInfoLoader {
    Companion Companion = new Companion();

    /**
     * Reasons a loader can end up Failed; the Failed state keeps one of these values.
     */
    enum Error {
        Cancelled,
        NotAuthenticated
    }

    /**
     * The private constructor limits subclasses to the types nested here, so a match over Start,
     * Stop, Forget and the Internal kinds covers every action.
     */
    abstract class Action {
        private Action() {}

        public static final class Start extends Action {
            public static final Action.Start INSTANCE = new Action.Start();

            private Start() {}

            @Override
            public String toString() {
                return "Start";
            }
        }

        public static final class Stop extends Action {
            public static final Action.Stop INSTANCE = new Action.Stop();

            private Stop() {}

            @Override
            public String toString() {
                return "Stop";
            }
        }

        /**
         * Forget names one reader by tag and is created per request; no equals is defined here, so
         * two Forget actions with the same tag compare unequal.
         */
        public static final class Forget extends Action {
            private final String tag;

            public Forget(String tag) {
                this.tag = tag;
            }

            public final String getTag() {
                return tag;
            }

            @Override
            public String toString() {
                return "Forget[" + tag + "]";
            }
        }

        /**
         * Groups the result-style actions; the private constructor keeps the group closed to the
         * six types nested below.
         */
        public abstract static class Internal extends Action {
            private Internal() {}

            public static final class NoUserProfile extends Action.Internal {
                public static final Action.Internal.NoUserProfile INSTANCE = new Action.Internal.NoUserProfile();

                private NoUserProfile() {}

                @Override
                public String toString() {
                    // Log output shows "NoUserConfig" for this action, not its class name.
                    return "NoUserConfig";
                }
            }

            public static final class Loading extends Action.Internal {
                public static final Action.Internal.Loading INSTANCE = new Action.Internal.Loading();

                private Loading() {}

                @Override
                public String toString() {
                    return "Loading";
                }
            }

            public static final class Empty extends Action.Internal {
                public static final Action.Internal.Empty INSTANCE = new Action.Internal.Empty();

                private Empty() {}

                @Override
                public String toString() {
                    return "Empty";
                }
            }

            public static final class Readers extends Action.Internal {
                private final List<CardReaderState> readers;

                /**
                 * The list is stored as passed and not copied, so later changes by the caller show
                 * through getReaders; the cast only widens the element type.
                 */
                @SuppressWarnings("unchecked")
                public Readers(List<? extends CardReaderState> readers) {
                    this.readers = (List<CardReaderState>) readers;
                }

                public final List<CardReaderState> getReaders() {
                    return readers;
                }

                @Override
                public String toString() {
                    return "Readers";
                }
            }

            public static final class RequirementsGranted extends Action.Internal {
                public static final Action.Internal.RequirementsGranted INSTANCE = new Action.Internal.RequirementsGranted();

                private RequirementsGranted() {}

                @Override
                public String toString() {
                    return "RequirementsGranted";
                }
            }

            public static final class RequirementsDenied extends Action.Internal {
                private final List<Requirement> requirements;

                @SuppressWarnings("unchecked")
                public RequirementsDenied(List<? extends Requirement> requirements) {
                    this.requirements = (List<Requirement>) requirements;
                }

                public final List<Requirement> getRequirements() {
                    return requirements;
                }

                @Override
                public String toString() {
                    return "RequirementsDenied";
                }
            }
        }
    }

    /**
     * States follow the same closed pattern: data-free states are singletons, while
     * RequirementsDenied, Readers, Forgetting and Failed are built per transition with their
     * payload.
     */
    abstract class State {
        private State() {}

        public static final class Initial extends State {
            public static final State.Initial INSTANCE = new State.Initial();

            private Initial() {}

            @Override
            public String toString() {
                return "Initial";
            }
        }

        public static final class CheckingRequirements extends State {
            public static final State.CheckingRequirements INSTANCE = new State.CheckingRequirements();

            private CheckingRequirements() {}

            @Override
            public String toString() {
                return "CheckingRequirements";
            }
        }

        public static final class RequirementsDenied extends State {
            private final List<Requirement> requirements;

            @SuppressWarnings("unchecked")
            public RequirementsDenied(List<? extends Requirement> requirements) {
                this.requirements = (List<Requirement>) requirements;
            }

            public final List<Requirement> getRequirements() {
                return requirements;
            }

            @Override
            public String toString() {
                return "RequirementsDenied";
            }
        }

        public static final class Loading extends State {
            public static final State.Loading INSTANCE = new State.Loading();

            private Loading() {}

            @Override
            public String toString() {
                return "Loading";
            }
        }

        public static final class Empty extends State {
            public static final State.Empty INSTANCE = new State.Empty();

            private Empty() {}

            @Override
            public String toString() {
                return "Empty";
            }
        }

        public static final class Readers extends State {
            private final List<CardReaderState> readers;

            @SuppressWarnings("unchecked")
            public Readers(List<? extends CardReaderState> readers) {
                this.readers = (List<CardReaderState>) readers;
            }

            public final List<CardReaderState> getReaders() {
                return readers;
            }

            @Override
            public String toString() {
                return "Readers";
            }
        }

        /**
         * Holds both the tag being forgotten and the reader list, which is again stored by
         * reference; toString includes the tag but not the list.
         */
        public static final class Forgetting extends State {
            private final String tag;
            private final List<CardReaderState> readers;

            @SuppressWarnings("unchecked")
            public Forgetting(String tag, List<? extends CardReaderState> readers) {
                this.tag = tag;
                this.readers = (List<CardReaderState>) readers;
            }

            public final List<CardReaderState> getReaders() {
                return readers;
            }

            public final String getTag() {
                return tag;
            }

            @Override
            public String toString() {
                return "Forgetting[" + tag + "]";
            }
        }

        /**
         * Carries the Error that ended loading, and toString puts it in brackets, for example
         * Failed[Cancelled].
         */
        public static final class Failed extends State {
            private final Error error;

            public Failed(Error error) {
                this.error = error;
            }

            public final Error getError() {
                return error;
            }

            @Override
            public String toString() {
                return "Failed[" + error + "]";
            }
        }
    }

    /**
     * Submits one action; how it changes the state is decided by the implementation that
     * Companion.create returns.
     */
    void action(Action action);

    /**
     * Returns an observable holder of the current value, typed with the commons State wrapper
     * rather than the nested State class.
     */
    com.zalsavel.android.commons.state.State<State> getState();

    final class Companion {
        private Companion() {}

        /**
         * Each call builds a new, independent loader, and none of the three collaborators is
         * checked for null here.
         */
        public final ReadersInfoLoader create(EventsLoop eventsLoop, RequirementsChecker requirementsChecker,
                ReadersManager readersManager) {
            return new ReadersInfoLoaderImpl(eventsLoop, requirementsChecker, readersManager);
        }
    }
}
