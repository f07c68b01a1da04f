/*
 * Turns a card reader's raw ReaderState reports into the higher-level CardReaderState exposed to
 * callers, and drives the reader with commands along the way. Reader reports arrive in onNext.
 * Like external Destroy and Reconnect requests, they are wrapped as actions and folded into the
 * MutableState by reduce. Each reduction may send commands to the reader (display text, connect,
 * disconnect, info request, stop transaction) or write reader info to storage. mutate is handed to
 * MutableState as a callback that receives old and new values. It schedules a one-second reconnect
 * after an ordinary disconnect, detaches from the reader after a disabling one, and reports every
 * transition it receives.
 */
package com.zalsavel.payments.android.readers.manager;

import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.payment.TransactionReaderStates;
import com.zalsavel.payments.android.readers.CardReaderState;
import com.zalsavel.payments.android.readers.R;
import com.zalsavel.payments.android.readers.ReaderSoftwareUpdateState;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderBatteryState;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus;
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates;
import com.zalsavel.payments.android.readers.storage.ReadersStorage;
import com.zalsavel.payments.android.readers.update.ReaderUpdateAnalyticsReporter;

import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

import org.jetbrains.annotations.NotNull;

/**
 * Serves both as the observer of the reader's raw state and as the CardReaderStateObserver handed
 * out by the factory. The MutableState is the only changing value it holds, so every transition
 * goes through reduce.
 */
public final class CardReaderStateObserverImpl implements StateObserver<ReaderState>, CardReaderStateObserver {

    @NotNull
    private final Reader reader;

    @NotNull
    private final ReadersStorage storage;

    @NotNull
    private final Translations translations;
    @NotNull
    private final ReaderUpdateAnalyticsReporter reporter;

    @NotNull
    private final EventsLoop eventsLoop;
    /**
     * Name of the delayed reconnect job in eventsLoop, built from the tag: for example, tag
     * "front" gives "reconnect-task-front". Distinct tags therefore give distinct names, so
     * cancelling by name touches only this observer's job.
     */
    private final String reconnectTask;

    public CardReaderStateObserverImpl(@NotNull String tag,
                                       @NotNull CardReaderInfo cardReaderInfo,
                                       @NotNull Reader reader,
                                       @NotNull ReadersStorage storage,
                                       @NotNull Translations translations,
                                       @NotNull ReaderUpdateAnalyticsReporter reporter,
                                       @NotNull EventsLoop eventsLoop) {
        this.reader = reader;
        this.storage = storage;
        this.translations = translations;
        this.reporter = reporter;

        this.eventsLoop = eventsLoop;

        this.reconnectTask = "reconnect-task-" + tag;
        // Starts Disconnected and not disabled, so a first Reconnect action would send Connect.
        // MutateReference ties state changes to mutate.
        this.state = MutableState.Companion.create(
                new CardReaderState.Disconnected(tag, cardReaderInfo, false, 4, (DefaultConstructorMarker)null),
                new MutateReference(this)
        );

        // Registered last, because onNext goes through getState().update, so the state field must
        // already be assigned before any reader report can be handled.
        getReader().getState().addObserver(this, eventsLoop);
    }

    @NotNull
    public Reader getReader() {
        return reader;
    }

    @NotNull
    private final MutableState<CardReaderState> state;

    @NotNull
    @Override
    public MutableState<CardReaderState> getState() {
        return state;
    }


    /**
     * Reader reports are turned into StateChanged actions so that they share one reducer with
     * Destroy and Reconnect.
     */
    @Override
    public void onNext(@NotNull ReaderState readerState) {
        action(new CardReaderStateObserver.Action.StateChanged(readerState));
    }

    @Override
    public void action(@NotNull final Action action) {
        // The new value is reduce applied to the current value. Any reader commands or storage
        // writes made inside reduce happen during this update.
        getState().update(new Function1<CardReaderState, CardReaderState>() {
            @Override
            public CardReaderState invoke(CardReaderState state) {
                return reduce(state, action);
            }
        });
    }

    @NotNull
    public final CardReaderState reduce(@NotNull CardReaderState state, @NotNull CardReaderStateObserver.Action action) {
        // A disabled Disconnected state is terminal. Every action, including a late Reconnect from
        // a scheduled task, returns it unchanged, so no further commands reach the reader.
        if (state instanceof CardReaderState.Disconnected && ((CardReaderState.Disconnected)state).getDisabled()) {
            return state;
        } else {
            if (action instanceof CardReaderStateObserver.Action.StateChanged) {
                return this.reduce(state, (CardReaderStateObserver.Action.StateChanged)action);
            } else if (action instanceof CardReaderStateObserver.Action.Destroy) {
                return this.reduce(state, (CardReaderStateObserver.Action.Destroy)action);
            } else if (action instanceof CardReaderStateObserver.Action.Reconnect) {
                return this.reduce(state, (CardReaderStateObserver.Action.Reconnect)action);
            } else {
                // Reached only for an Action that is none of the three known subclasses.
                throw new NoWhenBranchMatchedException();
            }
        }
    }

    /**
     * Disconnects the reader and returns a disabled state. As a result, mutate stops observing the
     * reader and every later reduce becomes a no-op.
     */
    private final CardReaderState reduce(CardReaderState state, CardReaderStateObserver.Action.Destroy action) {
        this.getReader().command(ManagerReaderCommand.Disconnect.INSTANCE);

        return new CardReaderState.Disconnected(state.getTag(), state.getInfo(), true);
    }

    /**
     * Sends Connect only while disconnected and never changes the state itself. The outcome of
     * connecting arrives later as a StateChanged through onNext.
     */
    private final CardReaderState reduce(CardReaderState state, CardReaderStateObserver.Action.Reconnect action) {
        if (state instanceof CardReaderState.Disconnected) {
            this.getReader().command(ManagerReaderCommand.Connect.INSTANCE);
        }
        return state;
    }

    private final CardReaderState reduce(CardReaderState state, CardReaderStateObserver.Action.StateChanged action) {
        ReaderState readerState = action.getState();
        // Initial and Disconnected reports both lead to a non-disabled Disconnected, which makes
        // mutate schedule a reconnect. A report matching no branch below leaves the state
        // unchanged.
        if (!(readerState instanceof ReaderState.Initial) && !(readerState instanceof ReaderState.Disconnected)) {
            if (readerState instanceof ReaderState.Sleeping) {
                return this.onSleeping(state);
            } else if (readerState instanceof ReaderState.Unknown) {
                return this.onUnknown(state);
            } else if (readerState instanceof ReaderState.NotConfigured) {
                return this.onNotConfigured(state, (ReaderState.NotConfigured)readerState);
            } else if (readerState instanceof ReaderState.Configuring) {
                return this.onConfiguring(state, (ReaderState.Configuring)readerState);
            } else if (readerState instanceof ReaderState.Configured) {
                return this.onConfigured(state, (ReaderState.Configured)readerState);
            } else if (readerState instanceof ReaderState.Ready) {
                return this.onReady(state, (ReaderState.Ready)readerState);
            } else if (readerState instanceof ReaderState.WaitingForAmount) {
                return this.onWaitingForAmount(state, (ReaderState.WaitingForAmount)readerState);
            } else if (readerState instanceof UpdateReaderStates.Started) {
                return this.onUpdateStarted(state, (UpdateReaderStates.Started)readerState);
            } else if (readerState instanceof UpdateReaderStates.Failed) {
                return this.onUpdateFailed(state, (UpdateReaderStates.Failed)readerState);
            } else if (readerState instanceof UpdateReaderStates.Rebooting) {
                return this.onUpdateReboot(state, (UpdateReaderStates.Rebooting)readerState);
            } else if (readerState instanceof ReaderState.InTransaction) {
                return this.onInTransaction(state, (ReaderState.InTransaction)readerState);
            } else {
                return readerState instanceof ReaderState.Invalid ? this.onInvalid(state, (ReaderState.Invalid)readerState) : state;
            }
        } else {
            return this.onDisconnected(state);
        }
    }

    private final CardReaderState onDisconnected(CardReaderState state) {
        // The disabled flag is false here, unlike after Destroy or Invalid, so mutate retries this
        // disconnect after one second.
        return new CardReaderState.Disconnected(state.getTag(), state.getInfo(), false, 4, (DefaultConstructorMarker)null);
    }

    private final CardReaderState onSleeping(CardReaderState state) {
        // Keeps tag and info but drops battery and update state. A later Configuring will
        // therefore start both from Unknown.
        return new CardReaderState.Sleeping(state.getTag(), state.getInfo());
    }

    private final CardReaderState onUnknown(CardReaderState state) {
        // Asks the reader for its info. The answer comes back as a later report, so this one
        // leaves the state as it is.
        this.getReader().command(ManagerReaderCommand.GetInfo.INSTANCE);
        return state;
    }

    private final CardReaderState onNotConfigured(CardReaderState state, ReaderState.NotConfigured readerState) {
        // Records the reader's info in storage under this tag. The visible state does not change
        // until Configuring arrives.
        storage.replace(state.getTag(), readerState.getInfo());
        return state;
    }

    private final CardReaderState onConfiguring(CardReaderState state, ReaderState.Configuring readerState) {
        // Moves to Connected. Battery and update state carry over from an existing Connected
        // value; otherwise, for example after Disconnected or Sleeping, both start Unknown.
        return state instanceof CardReaderState.Connected ? new CardReaderState.Connected(state.getTag(), readerState.getInfo(), ((CardReaderState.Connected)state).getBatteryState(), ((CardReaderState.Connected)state).getUpdateState(), false, 16, (DefaultConstructorMarker)null) : new CardReaderState.Connected(state.getTag(), readerState.getInfo(), ReaderBatteryState.Unknown.INSTANCE, ReaderSoftwareUpdateState.Unknown.INSTANCE, false, 16, (DefaultConstructorMarker)null);
    }

    private final CardReaderState onConfigured(CardReaderState state, ReaderState.Configured readerState) {
        // Sets the reader display to match its stats. An update in progress gets SetUpdating; a
        // present card gets SetWaitingAmount with the card-ok text; otherwise the reader gets
        // SetReadyState with idle text. The update check comes first, so a present card during an
        // update still gets SetUpdating.
        if (readerState.getStats().getUpdateStatus() instanceof ReaderUpdateStatus.InProgress) {
            String command = translations.translate(Translations.LocaleSource.Account, R.string.reader_display_idle_mode, new Object[0]);
            this.getReader().command(new ManagerReaderCommand.SetUpdating(command));
        } else if (readerState.getStats().getCardPresenceState().isCardPresented()) {
            String command = translations.translate(Translations.LocaleSource.Account, R.string.reader_display_card_ok, new Object[0]);
            this.getReader().command(new ManagerReaderCommand.SetWaitingAmount(command));
        } else {
            String command = translations.translate(Translations.LocaleSource.Account, R.string.reader_display_idle_mode, new Object[0]);
            this.getReader().command(new ManagerReaderCommand.SetReadyState(command));
        }

        // Requires a Connected state, normally set by an earlier Configuring. The display command
        // above has already been sent by the time this check throws.
        if (!(state instanceof CardReaderState.Connected)) {
            throw new AssertionError("Should never happen");
        } else {
            // Refreshes info from the reader while keeping the previous battery and update state.
            return new CardReaderState.Connected(state.getTag(), readerState.getInfo(), ((CardReaderState.Connected)state).getBatteryState(), ((CardReaderState.Connected)state).getUpdateState(), false, 16, (DefaultConstructorMarker)null);
        }
    }

    private final CardReaderState onUpdateReboot(CardReaderState state, UpdateReaderStates.Rebooting readerState) {
        // Rebooting and Failed take the battery level from the reader's stats and replace any
        // earlier update state, whatever the previous CardReaderState was.
        return new CardReaderState.Connected(state.getTag(), readerState.getInfo(), readerState.getStats().getBatteryState(), ReaderSoftwareUpdateState.Rebooting.INSTANCE, false, 16, (DefaultConstructorMarker)null);
    }

    private final CardReaderState onUpdateFailed(CardReaderState state, UpdateReaderStates.Failed readerState) {
        return new CardReaderState.Connected(state.getTag(), readerState.getInfo(), readerState.getStats().getBatteryState(), new ReaderSoftwareUpdateState.Failed(readerState.getError()), false, 16, (DefaultConstructorMarker)null);
    }

    private final CardReaderState onUpdateStarted(CardReaderState state, UpdateReaderStates.Started readerState) {
        // A Started report must carry an InProgress status, otherwise an AssertionError is thrown.
        // Its progress value, for example 40, becomes InProgress(40) in the update state.
        ReaderUpdateStatus updateStatus = readerState.getStats().getUpdateStatus();
        if (updateStatus instanceof ReaderUpdateStatus.InProgress) {
            int progress = ((ReaderUpdateStatus.InProgress)updateStatus).getProgress();
            return new CardReaderState.Connected(state.getTag(), readerState.getInfo(), readerState.getStats().getBatteryState(), new ReaderSoftwareUpdateState.InProgress(progress), false, 16, (DefaultConstructorMarker)null);
        } else {
            throw new AssertionError();
        }
    }

    private final CardReaderState onReady(CardReaderState state, ReaderState.Ready readerState) {
        // If a card is already present when the reader reports Ready, the reader is switched to
        // SetWaitingAmount with the card-ok text. Either way the returned state marks the software
        // as UpToDate.
        if (readerState.getStats().getCardPresenceState().isCardPresented()) {
            String command = translations.translate(Translations.LocaleSource.Account, R.string.reader_display_card_ok, new Object[0]);
            this.getReader().command(new ManagerReaderCommand.SetWaitingAmount(command));
        }

        return new CardReaderState.Connected(state.getTag(), readerState.getInfo(), readerState.getStats().getBatteryState(), ReaderSoftwareUpdateState.UpToDate.INSTANCE, false, 16, null);
    }

    private final CardReaderState onWaitingForAmount(CardReaderState state, ReaderState.WaitingForAmount readerState) {
        // The inverse of onReady: waiting for an amount with no card present sends the reader back
        // to SetReadyState with idle text.
        if (!readerState.getStats().getCardPresenceState().isCardPresented()) {
            String command = translations.translate(Translations.LocaleSource.Account, R.string.reader_display_idle_mode, new Object[0]);
            this.getReader().command(new ManagerReaderCommand.SetReadyState(command));
        }

        return new CardReaderState.Connected(state.getTag(), readerState.getInfo(), readerState.getStats().getBatteryState(), ReaderSoftwareUpdateState.UpToDate.INSTANCE, false, 16, (DefaultConstructorMarker)null);
    }

    private final CardReaderState onInTransaction(CardReaderState state, ReaderState.InTransaction readerState) {
        // A Completed transaction is stopped on the reader. Other transaction reports only refresh
        // info and battery.
        if (readerState instanceof TransactionReaderStates.Completed) {
            this.getReader().command(ManagerReaderCommand.StopTransaction.INSTANCE);
        }

        // Requires an existing Connected state, whose update state is carried over.
        if (!(state instanceof CardReaderState.Connected)) {
            throw new AssertionError("Should never happen");
        } else {
            // The final flag is true only here; every other Connected built in this class passes
            // false. The next non-transaction report that yields Connected therefore clears it.
            return new CardReaderState.Connected(state.getTag(), readerState.getInfo(), readerState.getStats().getBatteryState(), ((CardReaderState.Connected)state).getUpdateState(), true);
        }
    }

    /**
     * An Invalid reader is handled like Destroy: it is disconnected and the state becomes
     * disabled, so no reconnect is scheduled.
     */
    private final CardReaderState onInvalid(CardReaderState state, ReaderState.Invalid readerState) {
        this.getReader().command(ManagerReaderCommand.Disconnect.INSTANCE);
        return new CardReaderState.Disconnected(state.getTag(), state.getInfo(), true);
    }


    /**
     * Called on every state change. A disabled [CardReaderState.Disconnected] state stops
     * observing the reader; any other [CardReaderState.Disconnected] state (re)schedules a
     * reconnect task. Every transition is reported.
     *
     * @param state the previous state
     * @param newState the new state
     */
    public final void mutate(CardReaderState state, CardReaderState newState) {
        if (newState instanceof CardReaderState.Disconnected) {
            if (((CardReaderState.Disconnected)newState).getDisabled()) {
                // Stops reader reports from reaching this observer. A reconnect already scheduled
                // still runs, but the disabled guard in reduce ignores it.
                this.getReader().getState().removeObserver(this);
            } else {
                // Cancelling first means repeated ordinary disconnects leave a single pending job,
                // and its one-second delay restarts with each of them.
                this.eventsLoop.cancel(this.reconnectTask);
                // After one second a Reconnect action runs through reduce. If the state is no
                // longer Disconnected by then, the action sends nothing.
                this.eventsLoop.schedule(this.reconnectTask, 1L, TimeUnit.SECONDS, new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        reconnect();
                        return Unit.INSTANCE;
                    }

                    private final void reconnect() {
                        CardReaderStateObserverImpl.this.action(CardReaderStateObserver.Action.Reconnect.INSTANCE);
                    }
                });
            }
        }

        // Every pair passed here is reported, including the disabling transition.
        reporter.report(state, newState);
    }

    /**
     * Function reference to {@link #mutate(CardReaderState, CardReaderState)}.
     */
    private static final class MutateReference extends FunctionReference
            implements Function2 {

        /**
         * The arity of 2 matches mutate's two parameters, and the receiver is the observer that
         * invoke forwards to.
         */
        MutateReference(CardReaderStateObserverImpl receiver) {
            super(2, receiver);
        }

        /**
         * Arguments arrive untyped through Function2 and are cast back to CardReaderState before
         * mutate is called. A value of any other type throws ClassCastException.
         */
        @Override
        public Unit invoke(Object state, Object newState) {
            ((CardReaderStateObserverImpl) receiver).mutate((CardReaderState) state, (CardReaderState) newState);
            return Unit.INSTANCE;
        }

        /**
         * Name, owner and signature describe mutate for Kotlin reflection. The signature is
         * mutate's JVM descriptor: two CardReaderState parameters and a void return.
         */
        @Override
        public final String getName() {
            return "mutate";
        }

        @Override
        public final KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(CardReaderStateObserverImpl.class);
        }

        @Override
        public final String getSignature() {
            return "mutate(Lcom/zalsavel/payments/android/readers/CardReaderState;Lcom/zalsavel/payments/android/readers/CardReaderState;)V";
        }
    }
}
