/*
 * Runs one card payment as a state machine. Every input, whether the caller's Start or Cancel or
 * an update from the readers provider, requirements checker, user config or the chosen reader,
 * becomes a Transaction.Action passed to action. action replaces the current state with the result
 * of reduce. reduce picks a per-state overload that returns a new state, returns the same state to
 * ignore the action, or throws InvalidTransitionException. The mutate callback given to the
 * MutableState applies each transition's side effects: it sends reader commands, adds or removes
 * observers depending on what the new state needs, reports the transition and keeps the reader
 * subscription in step with the reader the state carries. The main path runs Initial,
 * CheckingRequirements, LoadingPaymentInfo, LoadingReaders, SelectReader, ReservingReader and
 * Preparing, then card, PIN and authorization states, and ends in Completed or Failed.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.PlatformClock
import com.zalsavel.payments.android.readers.core.CardPresenceState
import com.zalsavel.payments.android.readers.core.CardReaderStats
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Requirement
import com.zalsavel.payments.android.readers.core.RequirementsChecker
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.configuration.PinByPassSupported
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate
import com.zalsavel.payments.android.readers.core.update.ReaderUpdateStatus
import com.zalsavel.payments.android.readers.core.update.UpdateReaderStates
import java.util.Currency
import java.util.UUID

/**
 * Holds one transaction's id and reference, the sources it observes (user config, available
 * readers, requirements, the chosen reader) and the helpers it calls: reporter for each
 * transition, translations to build failure reasons, and clock for connection deadlines. The only
 * state that changes is held in _state. The observers below are fields so that mutate can add and
 * later remove the very same instances. All observers are registered with eventsLoop.
 */
@Suppress("LongParameterList", "TooManyFunctions")
internal class TransactionImpl(
    override val id: UUID,
    override val reference: TransactionReference,
    private val userConfigState: State<UserConfig>,
    private val reporter: TransactionAnalyticsReporter,
    private val readersProviderHolder: AvailableReadersProvider,
    private val translations: Translations,
    private val clock: PlatformClock,
    private val requirementsChecker: RequirementsChecker,
    private val eventsLoop: EventsLoop
) : Transaction {

    /**
     * Logger keyed by this transaction's id string, so every transition logged by action can be
     * matched to its transaction.
     */
    private val logger: Log = TransactionKt.getTransaction(Log).get(id.toString())

    /**
     * Read-only view for callers. Changes go through action, so every new state has passed through
     * reduce and the mutate callback.
     */
    override val state: State<Transaction.State>
        get() = _state
    /**
     * Starts in Initial. ::mutate is handed to MutableState.create together with the initial value
     * and receives the previous and next state. All observer registration, reader commands and
     * reporting hang off that callback, not off reduce.
     */
    private val _state: MutableState<Transaction.State> = MutableState.create(Transaction.State.Initial, ::mutate)

    /**
     * Forwards every state of the reader held by the current state as UpdateReaderState.
     * mutateReaderStateSubscription attaches and detaches it, so it only listens while
     * readerOrNull returns a reader.
     */
    private val readerStateObserver = StateObserver<ReaderState> { state ->
        action(Transaction.Action.UpdateReaderState(state))
    }
    /**
     * Turns provider states into actions; any provider state other than AvailableReaders or
     * NotInitialized sends nothing. mutate registers it only while observeReadersProvider holds
     * for the current state.
     */
    private val availableReadersObserver =
        StateObserver<AvailableReadersProvider.State> { state ->
            if (state is AvailableReadersProvider.State.AvailableReaders) {
                // The full list is passed on; filtering by excluded tags happens in the reducers.
                action(Transaction.Action.AvailableReaders(state.readers))
            } else if (state is AvailableReadersProvider.State.NotInitialized) {
                // NotInitialized ends most pre-payment states with AuthRequired, while from
                // Preparing onward it is ignored.
                action(Transaction.Action.NotInitialized)
            }
        }
    /**
     * Turns requirement checks into Granted or Denied actions; other checker states send nothing.
     * mutate registers it only while observeRequirements holds, which covers the states up to the
     * reader connecting or waking.
     */
    private val requirementsObserver =
        StateObserver<RequirementsChecker.State> { state ->
            if (state is RequirementsChecker.State.Granted) {
                action(Transaction.Action.RequirementsGranted)
            } else if (state is RequirementsChecker.State.Denied) {
                // The denied set is forwarded as is; CheckingRequirements and RequirementsDenied
                // decide from it whether the failure is fatal.
                action(Transaction.Action.RequirementsDenied(state.requirements))
            }
        }

    /**
     * Turns the user's configured currency into PaymentInfo. mutate adds it on entering
     * LoadingPaymentInfo and removes it on leaving, so its action only ever feeds that state.
     */
    private val userConfigObserver = StateObserver<UserConfig> { config ->
        val info = if (config != null) {
            try {
                // Currency.getInstance expects an ISO 4217 currency code and throws
                // IllegalArgumentException for a code it does not know, which the catch below
                // handles.
                val currency = Currency.getInstance(config.userInfo.currency.name)
                PaymentInfo(currency)
            } catch (e: IllegalArgumentException) {
                // An unknown currency is logged and turned into null. No PaymentInfoValue is sent,
                // so the transaction stays in LoadingPaymentInfo until a later config value
                // arrives or the caller cancels.
                TransactionsManagerKt.getTransactionsManager(Log).e(
                    "Can't get currency from name '${config.userInfo.currency}'", e
                )
                null
            }
        } else {
            null
        }
        // Only a resolved currency produces an action; a null config or a failed lookup sends
        // nothing.
        if (info != null) {
            action(Transaction.Action.PaymentInfoValue(info))
        }
    }

    /**
     * Single entry point for every input. The reducer runs inside _state.update, so the new state
     * is derived from the state current at that moment. If reduce throws
     * InvalidTransitionException, the exception leaves this method and the log line is skipped.
     */
    override fun action(action: Transaction.Action) {
        _state.update { previous ->
            reduce(previous, action).also { state ->
                logger.d("State: $previous -> $state. Action: $action")
            }
        }
    }

    /**
     * Dispatches on the concrete current state to the matching private overload. The when has no
     * else, so the compiler requires a branch for every state type: adding a state means adding a
     * branch here, an overload below and an entry in readerOrNull. The overloads share one rule:
     * return a new state, return the same instance to ignore the action, or throw
     * InvalidTransitionException for an action the state does not accept.
     */
    @SuppressWarnings("ComplexMethod")
    internal fun reduce(
        state: Transaction.State,
        action: Transaction.Action
    ): Transaction.State {
        return when (state) {
            is Transaction.State.Initial -> reduce(state, action)
            is Transaction.State.CheckingRequirements -> reduce(state, action)
            is Transaction.State.RequirementsDenied -> reduce(state, action)
            is Transaction.State.LoadingPaymentInfo -> reduce(state, action)
            is Transaction.State.LoadingReaders -> reduce(state, action)
            is Transaction.State.NoReaderAvailable -> reduce(state, action)
            is Transaction.State.SelectReader -> reduce(state, action)
            is Transaction.State.ReservingReader -> reduce(state, action)
            is Transaction.State.WaitingReaderConnected -> reduce(state, action)
            is Transaction.State.WaitingReaderTurnedOn -> reduce(state, action)
            is Transaction.State.ReaderUpdating -> reduce(state, action)
            is Transaction.State.UpdateFailed -> reduce(state, action)
            is Transaction.State.ReaderRebooting -> reduce(state, action)
            is Transaction.State.WakingUpReader -> reduce(state, action)
            is Transaction.State.Preparing -> reduce(state, action)
            is Transaction.State.WaitingForGratuity -> reduce(state, action)
            is Transaction.State.WrongGratuityValue -> reduce(state, action)
            is Transaction.State.SelectInstallment -> reduce(state, action)
            is Transaction.State.SelectingInstallment -> reduce(state, action)
            is Transaction.State.Initializing -> reduce(state, action)
            is Transaction.State.PresentCard -> reduce(state, action)
            is Transaction.State.CardPresented -> reduce(state, action)
            is Transaction.State.PaymentAppList -> reduce(state, action)
            is Transaction.State.SelectingPaymentApp -> reduce(state, action)
            is Transaction.State.PinEntrance -> reduce(state, action)
            is Transaction.State.WrongPinEntered -> reduce(state, action)
            is Transaction.State.Authorizing -> reduce(state, action)
            is Transaction.State.RemoveCard -> reduce(state, action)
            is Transaction.State.RequireSignature -> reduce(state, action)
            is Transaction.State.UploadingSignature -> reduce(state, action)
            is Transaction.State.Canceling -> reduce(state, action)
            is Transaction.State.Completed -> reduce(state, action)
            is Transaction.State.Failed -> reduce(state, action)
        }
    }

    /**
     * Initial accepts only Start; any other action, including Cancel, throws
     * InvalidTransitionException.
     */
    private fun reduce(
        initial: Transaction.State.Initial,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.Start -> {
            // The amount must be positive. An amount of 0 or -5 goes straight to Failed with
            // InvalidArguments and skips the requirements check, while an amount of 1 moves on to
            // CheckingRequirements.
            if (action.info.amount <= 0) {
                Transaction.State.Failed(
                    action.info,
                    TransactionFailureReason.InvalidArguments(translations)
                )
            } else {
                // Entering CheckingRequirements makes mutate register the requirements observer,
                // whose first result drives the next step.
                Transaction.State.CheckingRequirements(action.info)
            }
        }
        else -> throw InvalidTransitionException(initial, action)
    }

    /**
     * Waits for the requirements observer. Reader actions cannot arrive yet because the readers
     * observer is only added from LoadingReaders on, so they throw here.
     */
    private fun reduce(
        state: Transaction.State.CheckingRequirements,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.RequirementsGranted -> {
            // Granted moves to LoadingPaymentInfo, where mutate starts observing the user config
            // for the currency.
            Transaction.State.LoadingPaymentInfo(state.info)
        }
        is Transaction.Action.RequirementsDenied -> {
            // A denial is shown as RequirementsDenied unless it includes Authentication and the
            // flow cannot authenticate in place. Example: isAuthInFlowEnabled false with
            // requirements containing Authentication gives Failed(AuthRequired); the same set with
            // isAuthInFlowEnabled true, or a set without Authentication, gives RequirementsDenied.
            if (state.info.isAuthInFlowEnabled || !action.requirements.contains(Requirement.Authentication)) {
                Transaction.State.RequirementsDenied(state.info, action.requirements)
            } else {
                Transaction.State.Failed(state.info, TransactionFailureReason.AuthRequired(translations))
            }
        }
        is Transaction.Action.Cancel -> Transaction.State.Failed(
            state.info,
            TransactionFailureReason.CanceledByUser(translations)
        )
        else -> throw InvalidTransitionException(state, action)
    }

    /**
     * Also reached from LoadingPaymentInfo and the reader-selection states, so reader actions that
     * arrive late (AvailableReaders, SelectReader, UpdateReaderState) are ignored rather than
     * thrown. A later Granted resumes at LoadingPaymentInfo, which loads the payment info and the
     * reader list again from the start.
     */
    private fun reduce(
        state: Transaction.State.RequirementsDenied,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.RequirementsGranted -> {
            Transaction.State.LoadingPaymentInfo(state.info)
        }
        is Transaction.Action.RequirementsDenied -> {
            // The same rule as in CheckingRequirements, applied again to each new denied set, so a
            // denial that later includes Authentication can still fail.
            if (state.info.isAuthInFlowEnabled || !action.requirements.contains(Requirement.Authentication)) {
                Transaction.State.RequirementsDenied(state.info, action.requirements)
            } else {
                Transaction.State.Failed(state.info, TransactionFailureReason.AuthRequired(translations))
            }
        }
        is Transaction.Action.Cancel -> {
            Transaction.State.Failed(
                state.info,
                TransactionFailureReason.CanceledByUser(translations)
            )
        }
        is Transaction.Action.NotInitialized -> {
            // NotInitialized from the readers provider ends the transaction with AuthRequired.
            Transaction.State.Failed(
                state.info,
                TransactionFailureReason.AuthRequired(translations)
            )
        }
        is Transaction.Action.AvailableReaders -> state
        is Transaction.Action.SelectReader -> state
        is Transaction.Action.UpdateReaderState -> state
        else -> throw InvalidTransitionException(state, action)
    }

    /**
     * Waits for the currency from user config. A repeated Granted is ignored, while a denial goes
     * back to RequirementsDenied, which drops the config observer when mutate runs.
     */
    private fun reduce(
        info: Transaction.State.LoadingPaymentInfo,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.PaymentInfoValue -> Transaction.State.LoadingReaders(
            TransactionInfoKt.toTransactionInfo(info.info, action.info), emptySet()
        )
        is Transaction.Action.RequirementsGranted -> info
        is Transaction.Action.RequirementsDenied -> {
            Transaction.State.RequirementsDenied(info.info, action.requirements)
        }
        is Transaction.Action.Cancel -> Transaction.State.Failed(
            info.info,
            TransactionFailureReason.CanceledByUser(translations)
        )
        else -> throw InvalidTransitionException(info, action)
    }

    /**
     * Waits for the first reader list from the provider. A SelectReader that comes before any list
     * is shown is ignored, and a denial returns to RequirementsDenied.
     */
    @SuppressWarnings("LongMethod")
    private fun reduce(
        readers: Transaction.State.LoadingReaders,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> {
            // Readers that are online again drop out of the exclusion set before the list is
            // filtered. Example: excluded {A, B} and readers A (online), B (offline), C gives
            // excluded {B} and list [A, C], so SelectReader. If B were the only reader, the list
            // would be empty and the state NoReaderAvailable with {B}.
            val excluded = removeOnlineReaders(readers.excludedReaders, action.readers)
            val list = action.readers.filterNot { excluded.contains(it.tag) }
            if (list.isEmpty()) {
                // An empty list keeps the narrowed exclusion set so that later updates can keep
                // filtering against it.
                Transaction.State.NoReaderAvailable(readers.info, excluded)
            } else {
                Transaction.State.SelectReader(readers.info, list, excluded)
            }
        }
        is Transaction.Action.SelectReader -> readers
        is Transaction.Action.RequirementsGranted -> readers
        is Transaction.Action.RequirementsDenied -> Transaction.State.RequirementsDenied(
            readers.info,
            action.requirements
        )
        Transaction.Action.Cancel -> Transaction.State.Failed(
            readers.info,
            TransactionFailureReason.CanceledByUser(translations)
        )
        Transaction.Action.NotInitialized -> Transaction.State.Failed(
            readers.info,
            TransactionFailureReason.AuthRequired(translations)
        )
        else -> throw InvalidTransitionException(readers, action)
    }

    /**
     * Uses the same filtering as LoadingReaders but returns the same instance when nothing
     * relevant changed, so identical provider updates do not create new states.
     */
    private fun reduce(
        available: Transaction.State.NoReaderAvailable,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> {
            val excluded = removeOnlineReaders(available.excludedReaders, action.readers)
            val list = action.readers.filterNot { excluded.contains(it.tag) }
            if (list.isNotEmpty()) {
                // Any usable reader switches straight to SelectReader with the narrowed
                // exclusions.
                Transaction.State.SelectReader(available.info, list, excluded)
            } else if (excluded.size != available.excludedReaders.size) {
                Transaction.State.NoReaderAvailable(available.info, excluded)
            } else {
                // Same instance, so the state and its observers stay as they are.
                available
            }
        }
        is Transaction.Action.SelectReader -> available
        is Transaction.Action.RequirementsGranted -> available
        is Transaction.Action.RequirementsDenied -> Transaction.State.RequirementsDenied(
            available.info,
            action.requirements
        )
        Transaction.Action.Cancel -> Transaction.State.Failed(
            available.info,
            TransactionFailureReason.CanceledByUser(translations)
        )
        Transaction.Action.NotInitialized -> Transaction.State.Failed(
            available.info,
            TransactionFailureReason.AuthRequired(translations)
        )
        else -> throw InvalidTransitionException(available, action)
    }

    /**
     * Shows the filtered readers. A new AvailableReaders recomputes the list and exclusions just
     * as in LoadingReaders, including the move to NoReaderAvailable when the list becomes empty.
     */
    private fun reduce(
        reader: Transaction.State.SelectReader,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        Transaction.Action.NotInitialized -> Transaction.State.Failed(
            reader.info,
            TransactionFailureReason.AuthRequired(translations)
        )
        is Transaction.Action.AvailableReaders -> {
            val excluded = removeOnlineReaders(reader.excludedReaders, action.readers)
            val list = action.readers.filterNot { excluded.contains(it.tag) }
            if (list.isEmpty()) {
                Transaction.State.NoReaderAvailable(reader.info, excluded)
            } else {
                Transaction.State.SelectReader(reader.info, list, excluded)
            }
        }
        is Transaction.Action.SelectReader -> {
            // The tag must belong to a reader in this state's list. The entry found supplies the
            // Reader plus its info and battery state for ReservingReader, and entering that state
            // makes mutate attach readerStateObserver to this Reader.
            val found = reader.readers.find { it.tag == action.tag }
            if (found != null) {
                Transaction.State.ReservingReader(
                    info = reader.info,
                    readerInfo = SelectedReaderInfo(action.tag, found.info, found.batteryState),
                    excludedReaders = reader.excludedReaders,
                    reader = found.reader
                )
            } else {
                // An unknown tag yields a new SelectReader with the same content, not the same
                // instance.
                Transaction.State.SelectReader(
                    reader.info,
                    reader.readers,
                    reader.excludedReaders
                )
            }
        }
        is Transaction.Action.RequirementsGranted -> reader
        is Transaction.Action.RequirementsDenied -> {
            // Leaving for RequirementsDenied drops the readers observer, while the requirements
            // observer stays registered.
            Transaction.State.RequirementsDenied(reader.info, action.requirements)
        }
        is Transaction.Action.Cancel -> {
            Transaction.State.Failed(
                reader.info,
                TransactionFailureReason.CanceledByUser(translations)
            )
        }
        else -> throw InvalidTransitionException(reader, action)
    }

    /**
     * Waits for the first meaningful state of the reserved reader. mutate has just subscribed to
     * that reader, and the readers provider and requirements are still observed, so the reader
     * leaving the list or a new denial can still move the flow.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        reader: Transaction.State.ReservingReader,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> {
            // If the reserved reader is still listed nothing changes. If it vanished, the user
            // chooses again from the new list with exclusions cleared, or sees NoReaderAvailable
            // when the list is empty. Both targets carry no reader, so mutate detaches
            // readerStateObserver.
            val found = action.readers.any { it.tag == reader.readerInfo.tag }
            if (found) {
                reader
            } else if (action.readers.isNotEmpty()) {
                Transaction.State.SelectReader(reader.info, action.readers, emptySet())
            } else {
                Transaction.State.NoReaderAvailable(reader.info, emptySet())
            }
        }
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Connecting -> {
                    // Connecting gets a deadline 20_000 ms after the current clock time: at
                    // timeMillis 1_000, timeoutAt becomes 21_000. WaitingReaderConnected checks it
                    // only when a Disconnected state arrives.
                    Transaction.State.WaitingReaderConnected(
                        info = reader.info,
                        readerInfo = reader.readerInfo,
                        excludedReaders = reader.excludedReaders,
                        timeoutAt = clock.timeMillis + 20_000L,
                        reader = reader.reader
                    )
                }
                is ReaderState.InTransaction, is ReaderState.Invalid -> {
                    // A reader busy in another transaction or reporting Invalid sends the flow
                    // back to LoadingReaders with the current exclusions, so another reader can be
                    // chosen.
                    Transaction.State.LoadingReaders(reader.info, reader.excludedReaders)
                }
                is ReaderState.Sleeping -> {
                    // Entering WakingUpReader makes mutate send ReaderCommand.WakeUp once.
                    Transaction.State.WakingUpReader(
                        reader.info,
                        reader.readerInfo,
                        reader.reader
                    )
                }
                is ReaderState.Updating -> onUpdatingReader(
                    state = reader,
                    info = reader.info,
                    readerInfo = reader.readerInfo,
                    reader = reader.reader,
                    updating = state
                )
                is TransactionReaderStates.ReadyForTransaction -> Transaction.State.Preparing(
                    reader.info,
                    SelectedReaderInfo(reader.readerInfo.tag, state.info, state.stats),
                    reader.reader
                )
                else -> reader
            }
        }
        is Transaction.Action.RequirementsGranted -> reader
        is Transaction.Action.RequirementsDenied -> {
            Transaction.State.RequirementsDenied(reader.info, action.requirements)
        }
        is Transaction.Action.Cancel -> {
            Transaction.State.Failed(
                reader.info,
                TransactionFailureReason.CanceledByUser(translations)
            )
        }
        Transaction.Action.NotInitialized -> Transaction.State.Failed(
            reader.info,
            TransactionFailureReason.AuthRequired(translations)
        )
        else -> throw InvalidTransitionException(reader, action)
    }

    /**
     * Waits for a reader to connect, bounded by timeoutAt. Reader-list changes behave as in
     * ReservingReader.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        connected: Transaction.State.WaitingReaderConnected,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> {
            val found = action.readers.any { it.tag == connected.readerInfo.tag }
            if (found) {
                connected
            } else if (action.readers.isNotEmpty()) {
                Transaction.State.SelectReader(connected.info, action.readers, emptySet())
            } else {
                Transaction.State.NoReaderAvailable(connected.info, emptySet())
            }
        }
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> {
                    // Disconnected states from an integrated reader are ignored here, so the
                    // deadline never applies to it.
                    if (connected.readerInfo.capabilities.isIntegratedReader()) {
                        connected
                    } else if (clock.timeMillis >= connected.timeoutAt) {
                        // A Disconnected state at or after the deadline moves to waiting for the
                        // user to turn the reader on, with a new deadline 20_000 ms later.
                        // Example: timeoutAt 21_000; Disconnected at 15_000 keeps this state, one
                        // at 21_000 moves on with timeoutAt 41_000. The deadline is checked only
                        // on Disconnected states.
                        Transaction.State.WaitingReaderTurnedOn(
                            info = connected.info,
                            readerInfo = connected.readerInfo,
                            excludedReaders = connected.excludedReaders,
                            timeoutAt = clock.timeMillis + 20_000L,
                            reader = connected.reader
                        )
                    } else {
                        connected
                    }
                }
                is ReaderState.InTransaction, is ReaderState.Invalid -> {
                    // A busy or invalid reader returns to the reader list with the current
                    // exclusions; the reader is dropped and its observer removed by mutate.
                    Transaction.State.LoadingReaders(connected.info, connected.excludedReaders)
                }
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    connected.info, connected.readerInfo, connected.reader
                )
                is ReaderState.Updating -> {
                    onUpdatingReader(
                        connected,
                        connected.info,
                        connected.readerInfo,
                        connected.reader,
                        state
                    )
                }
                is TransactionReaderStates.ReadyForTransaction -> {
                    Transaction.State.Preparing(
                        connected.info,
                        SelectedReaderInfo(connected.readerInfo.tag, state.info, state.stats),
                        connected.reader
                    )
                }
                else -> connected
            }
        }
        is Transaction.Action.RequirementsGranted -> connected
        is Transaction.Action.RequirementsDenied -> {
            Transaction.State.RequirementsDenied(connected.info, action.requirements)
        }
        is Transaction.Action.Cancel -> Transaction.State.Failed(
            connected.info,
            TransactionFailureReason.CanceledByUser(translations)
        )
        Transaction.Action.NotInitialized -> Transaction.State.Failed(
            connected.info,
            TransactionFailureReason.AuthRequired(translations)
        )
        else -> throw InvalidTransitionException(connected, action)
    }

    /**
     * The last wait for the selected reader. It handles the reader list and reader states as
     * WaitingReaderConnected does, except for what happens after timeoutAt.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        on: Transaction.State.WaitingReaderTurnedOn,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> {
            val found = action.readers.any { it.tag == on.readerInfo.tag }
            if (found) {
                on
            } else if (action.readers.isNotEmpty()) {
                Transaction.State.SelectReader(on.info, action.readers, emptySet())
            } else {
                Transaction.State.NoReaderAvailable(on.info, emptySet())
            }
        }
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> {
                    if (clock.timeMillis >= on.timeoutAt) {
                        // After this deadline the reader's tag is added to the exclusions, so
                        // LoadingReaders filters it out until the provider reports it online again
                        // (see removeOnlineReaders). Example: excluded {B} and tag A gives {A, B}.
                        Transaction.State.LoadingReaders(
                            on.info, on.excludedReaders + on.readerInfo.tag
                        )
                    } else {
                        on
                    }
                }
                is ReaderState.InTransaction, is ReaderState.Invalid -> {
                    // Unlike the timeout branch above, a busy or invalid reader is not added to
                    // the exclusions.
                    Transaction.State.LoadingReaders(on.info, on.excludedReaders)
                }
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    on.info, on.readerInfo, on.reader
                )
                is ReaderState.Updating -> {
                    onUpdatingReader(
                        on,
                        on.info,
                        on.readerInfo,
                        on.reader,
                        state
                    )
                }
                is TransactionReaderStates.ReadyForTransaction -> {
                    Transaction.State.Preparing(
                        on.info,
                        SelectedReaderInfo(on.readerInfo.tag, state.info, state.stats),
                        on.reader
                    )
                }
                else -> on
            }
        }
        is Transaction.Action.RequirementsGranted -> on
        is Transaction.Action.RequirementsDenied -> {
            Transaction.State.RequirementsDenied(on.info, action.requirements)
        }
        is Transaction.Action.Cancel -> Transaction.State.Failed(
            on.info,
            TransactionFailureReason.CanceledByUser(translations)
        )
        Transaction.Action.NotInitialized -> Transaction.State.Failed(
            on.info,
            TransactionFailureReason.AuthRequired(translations)
        )
        else -> throw InvalidTransitionException(on, action)
    }

    /**
     * Shown while a mandatory update runs. Reader-list changes are ignored, and further Updating
     * states go through onUpdatingReader to refresh the progress, report failure or start the
     * reboot.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        updating: Transaction.State.ReaderUpdating,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> {
            updating
        }
        is Transaction.Action.UpdateReaderState -> {
            // A disconnect goes back to ReservingReader with exclusions cleared and sleep goes to
            // WakingUpReader. Both keep the same Reader, which mutateReaderStateSubscription
            // requires. An InTransaction state throws InvalidTransitionException.
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.ReservingReader(
                    updating.info, updating.readerInfo, emptySet(), updating.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    updating.info, updating.readerInfo, updating.reader
                )
                is ReaderState.InTransaction -> throw InvalidTransitionException(updating, action)
                is ReaderState.Updating -> {
                    onUpdatingReader(
                        updating,
                        updating.info,
                        updating.readerInfo,
                        updating.reader,
                        state
                    )
                }
                else -> updating
            }
        }
        is Transaction.Action.Cancel -> Transaction.State.Failed(
            updating.info,
            TransactionFailureReason.CanceledByUser(translations)
        )
        Transaction.Action.NotInitialized -> Transaction.State.Failed(
            updating.info,
            TransactionFailureReason.AuthRequired(translations)
        )
        else -> throw InvalidTransitionException(updating, action)
    }

    /**
     * Waits for the reader to come back after an update. Configuring starts a new connection wait
     * with a deadline 20_000 ms from now, and ReadyForTransaction goes directly to Preparing with
     * the reader's latest info.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        rebooting: Transaction.State.ReaderRebooting,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        Transaction.Action.NotInitialized -> Transaction.State.Failed(
            rebooting.info,
            TransactionFailureReason.AuthRequired(translations)
        )
        is Transaction.Action.AvailableReaders -> rebooting
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.ReservingReader(
                    rebooting.info, rebooting.readerInfo, emptySet(), rebooting.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    rebooting.info, rebooting.readerInfo, rebooting.reader
                )
                is ReaderState.InTransaction -> throw InvalidTransitionException(rebooting, action)
                is ReaderState.Updating -> {
                    onUpdatingReader(
                        rebooting,
                        rebooting.info,
                        rebooting.readerInfo,
                        rebooting.reader,
                        state
                    )
                }
                is ReaderState.Configuring -> Transaction.State.WaitingReaderConnected(
                    rebooting.info,
                    rebooting.readerInfo,
                    emptySet(),
                    20_000L + clock.timeMillis,
                    rebooting.reader
                )
                is TransactionReaderStates.ReadyForTransaction -> Transaction.State.Preparing(
                    rebooting.info,
                    SelectedReaderInfo(rebooting.readerInfo.tag, state.info, state.stats),
                    rebooting.reader
                )
                else -> rebooting
            }
        }
        is Transaction.Action.Cancel -> Transaction.State.Failed(
            rebooting.info,
            TransactionFailureReason.CanceledByUser(translations)
        )
        // RebootTimeout gives up on this reader and reloads the list with exclusions cleared.
        // LoadingReaders carries no reader, so mutate removes readerStateObserver.
        Transaction.Action.RebootTimeout -> Transaction.State.LoadingReaders(
            rebooting.info, emptySet()
        )
        else -> throw InvalidTransitionException(rebooting, action)
    }

    /**
     * After a failed update the reader is kept. Reader-list changes are ignored; a disconnect
     * returns to ReservingReader with exclusions cleared, and new Updating states go back through
     * onUpdatingReader, which can show progress or a reboot again.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        failed: Transaction.State.UpdateFailed,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> {
            failed
        }
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.ReservingReader(
                    failed.info, failed.readerInfo, emptySet(), failed.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    failed.info, failed.readerInfo, failed.reader
                )
                is ReaderState.InTransaction -> throw InvalidTransitionException(failed, action)
                is ReaderState.Updating -> {
                    onUpdatingReader(
                        failed,
                        failed.info,
                        failed.readerInfo,
                        failed.reader,
                        state
                    )
                }
                else -> failed
            }
        }
        is Transaction.Action.Cancel -> Transaction.State.Failed(
            failed.info,
            TransactionFailureReason.CanceledByUser(translations)
        )
        Transaction.Action.NotInitialized -> Transaction.State.Failed(
            failed.info,
            TransactionFailureReason.AuthRequired(translations)
        )
        else -> throw InvalidTransitionException(failed, action)
    }

    /**
     * mutate sends WakeUp on entering this state. Disconnected or Disconnecting gives up on the
     * reader and reloads the list with exclusions cleared. FallingInSleep goes back to
     * ReservingReader, so a later Sleeping enters this state again and sends another WakeUp.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        reader: Transaction.State.WakingUpReader,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        Transaction.Action.NotInitialized -> Transaction.State.Failed(
            reader.info,
            TransactionFailureReason.AuthRequired(translations)
        )
        is Transaction.Action.AvailableReaders -> {
            // Reader-list updates cannot move the flow once waking has begun.
            reader
        }
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.LoadingReaders(
                    reader.info, emptySet()
                )
                is ReaderState.Disconnecting -> Transaction.State.LoadingReaders(
                    reader.info, emptySet()
                )
                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    reader.info, reader.readerInfo, emptySet(), reader.reader
                )
                is ReaderState.Updating -> {
                    onUpdatingReader(
                        reader,
                        reader.info,
                        reader.readerInfo,
                        reader.reader,
                        state
                    )
                }
                is TransactionReaderStates.ReadyForTransaction -> Transaction.State.Preparing(
                    reader.info,
                    SelectedReaderInfo(reader.readerInfo.tag, state.info, state.stats),
                    reader.reader
                )
                else -> reader
            }
        }
        is Transaction.Action.RequirementsGranted -> reader
        is Transaction.Action.RequirementsDenied -> {
            Transaction.State.RequirementsDenied(reader.info, action.requirements)
        }
        is Transaction.Action.Cancel -> Transaction.State.Failed(
            reader.info,
            TransactionFailureReason.CanceledByUser(translations)
        )
        else -> throw InvalidTransitionException(reader, action)
    }

    /**
     * mutate sends the Start command on entering Preparing. From here on, reader-list updates and
     * NotInitialized are ignored, and Cancel moves to Canceling, which asks the reader to cancel,
     * instead of failing at once.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        preparing: Transaction.State.Preparing,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> {
            preparing
        }
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.ReservingReader(
                    preparing.info, preparing.readerInfo, emptySet(), preparing.reader
                )
                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    preparing.info, preparing.readerInfo, emptySet(), preparing.reader
                )
                is ReaderState.Sleeping -> {
                    Transaction.State.WakingUpReader(
                        preparing.info, preparing.readerInfo, preparing.reader
                    )
                }
                is TransactionReaderStates -> {
                    // Transaction-level reader states go to
                    // onTransactionReaderStatesWhilePreparing, which first checks that the state
                    // belongs to this transaction.
                    onTransactionReaderStatesWhilePreparing(preparing, state)
                }
                else -> preparing
            }
        }
        is Transaction.Action.Cancel -> Transaction.State.Canceling(
            preparing.info, preparing.readerInfo, preparing.reader
        )
        is Transaction.Action.NotInitialized -> preparing
        else -> throw InvalidTransitionException(preparing, action)
    }

    /**
     * Offers the installment options the reader reported; the user's choice arrives as a
     * SelectInstallment action.
     */
    @SuppressWarnings("LongMethod")
    private fun reduce(
        installment: Transaction.State.SelectInstallment,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> installment
        is Transaction.Action.SelectInstallment -> {
            // Options are matched by card type and number of installments, so the instance stored
            // in this state, not the caller's object, goes into SelectingInstallment. An option
            // not on offer leaves the state unchanged.
            val option = installment.options.find {
                it.cardType == action.option.cardType
                    && it.installments == action.option.installments
            }
            if (option != null) {
                Transaction.State.SelectingInstallment(
                    installment.info, installment.readerInfo, option, installment.reader
                )
            } else {
                installment
            }
        }
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.ReservingReader(
                    installment.info, installment.readerInfo, emptySet(), installment.reader
                )
                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    installment.info, installment.readerInfo, emptySet(), installment.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    installment.info, installment.readerInfo, installment.reader
                )
                else -> installment
            }
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            installment.info, installment.readerInfo, installment.reader
        )
        is Transaction.Action.NotInitialized -> installment
        else -> throw InvalidTransitionException(installment, action)
    }

    /**
     * mutate sends the chosen option to the reader on entering this state; a HasFinalAmount state
     * then moves on to Initializing.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        installment: Transaction.State.SelectingInstallment,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> installment
        is Transaction.Action.NotInitialized -> installment
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.ReservingReader(
                    installment.info, installment.readerInfo, emptySet(), installment.reader
                )
                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    installment.info, installment.readerInfo, emptySet(), installment.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    installment.info, installment.readerInfo, installment.reader
                )
                is TransactionReaderStates.HasFinalAmount -> {
                    // The reader's transaction replaces the local info, so the final amount set by
                    // the reader is what later states carry.
                    Transaction.State.Initializing(
                        state.transaction, installment.readerInfo, installment.reader
                    )
                }
                else -> installment
            }
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            installment.info, installment.readerInfo, installment.reader
        )
        else -> throw InvalidTransitionException(installment, action)
    }

    /**
     * Waits for a gratuity to be entered on the reader in the mode it requested.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        state: Transaction.State.WaitingForGratuity,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> state
        is Transaction.Action.NotInitialized -> state
        is Transaction.Action.UpdateReaderState -> {
            val readerState = action.state
            when (readerState) {
                is ReaderState.Disconnected -> Transaction.State.ReservingReader(
                    state.info, state.readerInfo, emptySet(), state.reader
                )
                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    state.info, state.readerInfo, emptySet(), state.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    state.info, state.readerInfo, state.reader
                )
                is TransactionReaderStates.RequestingGratuity.GratuityValueInvalid -> {
                    // An invalid gratuity keeps the original request mode and records the reader's
                    // error; a fresh RequestingGratuity in WrongGratuityValue returns to this
                    // state.
                    Transaction.State.WrongGratuityValue(
                        state.info,
                        state.readerInfo,
                        state.mode,
                        readerState.error,
                        state.reader
                    )
                }
                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    state.info, readerState.reason
                )
                is TransactionReaderStates.SelectingInstallment -> {
                    // Once the tip is settled the reader either offers installments or reports the
                    // final amount. Both carry the reader's transaction, which replaces the local
                    // info.
                    Transaction.State.SelectInstallment(
                        readerState.transaction,
                        state.readerInfo,
                        readerState.options,
                        state.reader
                    )
                }
                is TransactionReaderStates.HasFinalAmount -> {
                    Transaction.State.Initializing(
                        readerState.transaction, state.readerInfo, state.reader
                    )
                }
                else -> state
            }
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            state.info, state.readerInfo, state.reader
        )
        else -> throw InvalidTransitionException(state, action)
    }

    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        value: Transaction.State.WrongGratuityValue,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> value
        is Transaction.Action.NotInitialized -> value
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.ReservingReader(
                    value.info, value.readerInfo, emptySet(), value.reader
                )
                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    value.info, value.readerInfo, emptySet(), value.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    value.info, value.readerInfo, value.reader
                )
                is TransactionReaderStates.RequestingGratuity -> {
                    // The mode comes from the reader's new request, not from the mode stored in
                    // WrongGratuityValue.
                    Transaction.State.WaitingForGratuity(
                        value.info, value.readerInfo, state.requestType, value.reader
                    )
                }
                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    value.info, state.reason
                )
                else -> value
            }
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            value.info, value.readerInfo, value.reader
        )
        else -> throw InvalidTransitionException(value, action)
    }

    /**
     * Waits for the reader to be ready to accept a card.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        initializing: Transaction.State.Initializing,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> initializing
        is Transaction.Action.NotInitialized -> initializing
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.ReservingReader(
                    initializing.info, initializing.readerInfo, emptySet(), initializing.reader
                )
                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    initializing.info, initializing.readerInfo, emptySet(), initializing.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    initializing.info, initializing.readerInfo, initializing.reader
                )
                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    initializing.info, state.reason
                )
                is TransactionReaderStates.Preparing -> {
                    // A card already in or on the reader skips PresentCard. The entry mode follows
                    // how it was detected: CardInserted gives Chip, CardSwiped Magstripe,
                    // CtlsCardRead Contactless.
                    if (state.stats.cardPresenceState.isCardPresented()) {
                        Transaction.State.CardPresented(
                            info = initializing.info,
                            readerInfo = initializing.readerInfo,
                            cardEntryMode = state.stats.toCardEntryMode(),
                            reader = initializing.reader
                        )
                    } else {
                        Transaction.State.PresentCard(
                            initializing.info, initializing.readerInfo, initializing.reader
                        )
                    }
                }
                else -> initializing
            }
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            initializing.info, initializing.readerInfo, initializing.reader
        )
        else -> throw InvalidTransitionException(initializing, action)
    }

    /**
     * Waits for the card to be presented.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        card: Transaction.State.PresentCard,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> card
        is Transaction.Action.NotInitialized -> card
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.ReservingReader(
                    card.info, card.readerInfo, emptySet(), card.reader
                )
                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    card.info, card.readerInfo, emptySet(), card.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    card.info, card.readerInfo, card.reader
                )
                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    card.info, state.reason
                )
                is TransactionReaderStates.Preparing -> {
                    // Checked in order: a presented card wins, then a change in the reader's
                    // transaction.
                    when {
                        state.stats.cardPresenceState.isCardPresented() -> {
                            Transaction.State.CardPresented(
                                card.info, card.readerInfo, state.stats.toCardEntryMode(), card.reader
                            )
                        }
                        // The comparison is by identity, so any new transaction instance from the
                        // reader replaces the info, even if its content is equal; the same
                        // instance leaves the state as it is.
                        state.transaction !== card.info -> {
                            Transaction.State.PresentCard(
                                state.transaction, card.readerInfo, card.reader
                            )
                        }
                        else -> card
                    }
                }
                is TransactionReaderStates.PinEntrance -> {
                    // A PIN requested before a card was seen as presented is recorded as
                    // Contactless and cannot be skipped.
                    Transaction.State.PinEntrance(
                        card.info, card.readerInfo, CardEntryMode.Contactless, false,
                        state.digits, card.reader
                    )
                }
                else -> card
            }
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            card.info, card.readerInfo, card.reader
        )
        else -> throw InvalidTransitionException(card, action)
    }

    /**
     * The card has been detected. This state follows app selection, PIN entry, authorization and
     * changes in how the card is presented.
     */
    @SuppressWarnings("LongMethod")
    private fun reduce(
        presented: Transaction.State.CardPresented,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> presented
        is Transaction.Action.NotInitialized -> presented
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> {
                    // Unlike the earlier card-wait states, a disconnect here gives up on the
                    // reader and reloads the list with exclusions cleared, instead of reserving
                    // the same reader again.
                    Transaction.State.LoadingReaders(presented.info, emptySet())
                }
                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    presented.info, presented.readerInfo, emptySet(), presented.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    presented.info, presented.readerInfo, presented.reader
                )
                is TransactionsInitializer.State.SelectExtApp -> {
                    // The card offers several payment apps; the reader's list is handed to
                    // PaymentAppList for the user to choose from.
                    Transaction.State.PaymentAppList(
                        info = presented.info,
                        readerInfo = presented.readerInfo,
                        cardEntryMode = presented.cardEntryMode,
                        apps = state.apps,
                        reader = presented.reader
                    )
                }
                is TransactionReaderStates.Preparing -> {
                    // Checked in order: a card no longer presented returns to PresentCard; a
                    // changed entry mode (for example Contactless, then Chip after insertion)
                    // gives a new CardPresented; a new transaction instance replaces the info;
                    // otherwise nothing changes.
                    when {
                        state.stats.cardPresenceState.isCardPresented().not() -> {
                            Transaction.State.PresentCard(
                                presented.info, presented.readerInfo, presented.reader
                            )
                        }
                        state.stats.toCardEntryMode() != presented.cardEntryMode -> {
                            Transaction.State.CardPresented(
                                presented.info,
                                presented.readerInfo,
                                state.stats.toCardEntryMode(),
                                presented.reader
                            )
                        }
                        state.transaction !== presented.info -> {
                            Transaction.State.CardPresented(
                                state.transaction,
                                presented.readerInfo,
                                presented.cardEntryMode,
                                presented.reader
                            )
                        }
                        else -> presented
                    }
                }
                is TransactionReaderStates.PinEntrance -> {
                    // The PIN can be skipped only when the reader configuration reports PIN bypass
                    // as Supported and the card was inserted (Chip). A contactless or swiped card,
                    // or any other pinByPassSupport value, gives false.
                    val canSkip = state.configuration.pinByPassSupport == PinByPassSupported.Supported
                        && presented.cardEntryMode == CardEntryMode.Chip
                    Transaction.State.PinEntrance(
                        info = presented.info,
                        readerInfo = presented.readerInfo,
                        cardEntryMode = presented.cardEntryMode,
                        canSkipPin = canSkip,
                        digits = state.digits,
                        reader = presented.reader
                    )
                }
                is TransactionReaderStates.Authorizing -> {
                    Transaction.State.Authorizing(
                        presented.info,
                        presented.readerInfo,
                        presented.cardEntryMode,
                        presented.reader
                    )
                }
                is TransactionReaderStates.Validating -> {
                    // Validating is shown as Authorizing as well, so the UI sees one state for
                    // both reader phases.
                    Transaction.State.Authorizing(
                        presented.info,
                        presented.readerInfo,
                        presented.cardEntryMode,
                        presented.reader
                    )
                }
                is TransactionReaderStates.Declined -> {
                    // The reader's decline reason is kept as the failure reason.
                    Transaction.State.Failed(presented.info, state.reason)
                }
                else -> presented
            }
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            presented.info, presented.readerInfo, presented.reader
        )
        else -> throw InvalidTransitionException(presented, action)
    }

    /**
     * Lists the payment apps on the card. A new SelectExtApp from the reader replaces the list.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        list: Transaction.State.PaymentAppList,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> list
        is Transaction.Action.NotInitialized -> list
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.LoadingReaders(
                    list.info, emptySet()
                )
                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    list.info, list.readerInfo, emptySet(), list.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    list.info, list.readerInfo, list.reader
                )
                is TransactionsInitializer.State.SelectExtApp -> {
                    Transaction.State.PaymentAppList(
                        list.info, list.readerInfo, list.cardEntryMode, state.apps, list.reader
                    )
                }
                is TransactionReaderStates.Authorizing -> {
                    Transaction.State.Authorizing(
                        list.info,
                        list.readerInfo,
                        list.cardEntryMode,
                        list.reader
                    )
                }
                is TransactionReaderStates.Validating -> {
                    Transaction.State.Authorizing(
                        list.info,
                        list.readerInfo,
                        list.cardEntryMode,
                        list.reader
                    )
                }
                is TransactionReaderStates.Declined -> {
                    Transaction.State.Failed(list.info, state.reason)
                }
                else -> list
            }
        }
        is Transaction.Action.SelectPaymentsApp -> {
            // appIndex is a position in this state's apps list; an index outside the list makes
            // the access throw. mutate then sends SelectExtApp with the chosen app's id.
            Transaction.State.SelectingPaymentApp(
                list.info, list.readerInfo, list.cardEntryMode, list.apps[action.appIndex],
                list.reader
            )
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            list.info, list.readerInfo, list.reader
        )
        else -> throw InvalidTransitionException(list, action)
    }

    /**
     * Waits for the reader to apply the chosen app. Initialized returns to CardPresented, from
     * where PIN and authorization continue.
     */
    private fun reduce(
        app: Transaction.State.SelectingPaymentApp,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.AvailableReaders -> app
        is Transaction.Action.NotInitialized -> app
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> Transaction.State.LoadingReaders(app.info, emptySet())
                is ReaderState.FallingInSleep -> Transaction.State.ReservingReader(
                    app.info, app.readerInfo, emptySet(), app.reader
                )
                is ReaderState.Sleeping -> Transaction.State.WakingUpReader(
                    app.info, app.readerInfo, app.reader
                )
                is TransactionsInitializer.State.Initialized -> Transaction.State.CardPresented(
                    app.info, app.readerInfo, app.cardEntryMode, app.reader
                )
                is TransactionReaderStates.Authorizing -> {
                    Transaction.State.Authorizing(
                        app.info,
                        app.readerInfo,
                        app.cardEntryMode,
                        app.reader
                    )
                }
                is TransactionReaderStates.Validating -> {
                    Transaction.State.Authorizing(
                        app.info,
                        app.readerInfo,
                        app.cardEntryMode,
                        app.reader
                    )
                }
                is TransactionReaderStates.Declined -> {
                    Transaction.State.Failed(app.info, state.reason)
                }
                else -> app
            }
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            app.info, app.readerInfo, app.reader
        )
        else -> throw InvalidTransitionException(app, action)
    }

    /**
     * Follows the PIN digits entered on the reader. Only reader states and Cancel are accepted,
     * and any disconnect or sleep now ends the transaction with ReaderDisconnected instead of
     * reserving the reader again.
     */
    @SuppressWarnings("LongMethod")
    private fun reduce(
        entrance: Transaction.State.PinEntrance,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> {
                    Transaction.State.Failed(
                        entrance.info, TransactionFailureReason.ReaderDisconnected(translations)
                    )
                }
                is ReaderState.FallingInSleep -> {
                    Transaction.State.Failed(
                        entrance.info,
                        TransactionFailureReason.ReaderDisconnected(translations)
                    )
                }
                is ReaderState.Sleeping -> {
                    Transaction.State.Failed(
                        entrance.info,
                        TransactionFailureReason.ReaderDisconnected(translations)
                    )
                }
                is TransactionReaderStates.Preparing -> {
                    // A Preparing state after PIN entry means the reader has moved past the PIN,
                    // and it is shown as Authorizing.
                    Transaction.State.Authorizing(
                        entrance.info,
                        entrance.readerInfo,
                        entrance.cardEntryMode,
                        entrance.reader
                    )
                }
                is TransactionReaderStates.PinEntrance -> {
                    // Each digit update produces a new state with the new digits; canSkipPin is
                    // carried over.
                    Transaction.State.PinEntrance(
                        entrance.info,
                        entrance.readerInfo,
                        entrance.cardEntryMode,
                        entrance.canSkipPin,
                        state.digits,
                        entrance.reader
                    )
                }
                is TransactionReaderStates.WrongPin -> {
                    // A wrong PIN keeps canSkipPin and passes on the reader's lastAttempt flag.
                    Transaction.State.WrongPinEntered(
                        entrance.info,
                        entrance.readerInfo,
                        entrance.cardEntryMode,
                        state.lastAttempt,
                        entrance.canSkipPin,
                        entrance.reader
                    )
                }
                is TransactionReaderStates.Authorizing -> {
                    Transaction.State.Authorizing(
                        entrance.info,
                        entrance.readerInfo,
                        entrance.cardEntryMode,
                        entrance.reader
                    )
                }
                is TransactionReaderStates.Validating -> {
                    Transaction.State.Authorizing(
                        entrance.info,
                        entrance.readerInfo,
                        entrance.cardEntryMode,
                        entrance.reader
                    )
                }
                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    entrance.info, state.reason
                )
                else -> entrance
            }
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            entrance.info, entrance.readerInfo, entrance.reader
        )
        else -> throw InvalidTransitionException(entrance, action)
    }

    /**
     * Shown after a wrong PIN. The next PinEntrance from the reader reopens entry with new digits,
     * and a decline ends the transaction.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        entered: Transaction.State.WrongPinEntered,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.UpdateReaderState -> {
            val state = action.state
            when (state) {
                is ReaderState.Disconnected -> {
                    Transaction.State.Failed(
                        entered.info, TransactionFailureReason.ReaderDisconnected(translations)
                    )
                }
                is ReaderState.FallingInSleep -> Transaction.State.Failed(
                    entered.info,
                    TransactionFailureReason.ReaderDisconnected(translations)
                )
                is ReaderState.Sleeping -> {
                    Transaction.State.Failed(
                        entered.info,
                        TransactionFailureReason.ReaderDisconnected(translations)
                    )
                }
                is TransactionReaderStates.PinEntrance -> {
                    Transaction.State.PinEntrance(
                        entered.info,
                        entered.readerInfo,
                        entered.cardEntryMode,
                        entered.canSkipPin,
                        state.digits,
                        entered.reader
                    )
                }
                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    entered.info, state.reason
                )
                else -> entered
            }
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            entered.info, entered.readerInfo, entered.reader
        )
        else -> throw InvalidTransitionException(entered, action)
    }

    /**
     * Accepts only reader states; Cancel and every other action throw InvalidTransitionException.
     * Disconnect or sleep fails the transaction with ReaderDisconnected.
     */
    @SuppressWarnings("ComplexMethod")
    private fun reduce(
        authorizing: Transaction.State.Authorizing,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.UpdateReaderState -> {
            when (val state = action.state) {
                is ReaderState.Disconnected -> Transaction.State.Failed(
                    authorizing.info, TransactionFailureReason.ReaderDisconnected(translations)
                )
                is ReaderState.FallingInSleep -> Transaction.State.Failed(
                    authorizing.info, TransactionFailureReason.ReaderDisconnected(translations)
                )
                is ReaderState.Sleeping -> Transaction.State.Failed(
                    authorizing.info, TransactionFailureReason.ReaderDisconnected(translations)
                )
                is TransactionReaderStates.Preparing -> {
                    // A Preparing state during authorization takes the reader's transaction as the
                    // new info and returns to card presentation, choosing CardPresented or
                    // PresentCard from the card presence in the stats.
                    if (state.stats.cardPresenceState.isCardPresented()) {
                        Transaction.State.CardPresented(
                            state.transaction,
                            authorizing.readerInfo,
                            state.stats.toCardEntryMode(),
                            authorizing.reader
                        )
                    } else {
                        Transaction.State.PresentCard(
                            state.transaction, authorizing.readerInfo, authorizing.reader
                        )
                    }
                }
                is TransactionReaderStates.PinEntrance -> {
                    // A PIN requested during authorization can never be skipped.
                    Transaction.State.PinEntrance(
                        authorizing.info,
                        authorizing.readerInfo,
                        authorizing.cardEntryMode,
                        false,
                        state.digits,
                        authorizing.reader
                    )
                }
                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    authorizing.info, state.reason
                )
                is TransactionReaderStates.SignatureRequired -> {
                    // Card holder name, last digits and card type for the signature screen come
                    // from the reader's payload.
                    val cardInfo = CardInfo(
                        state.payload.cardHolderName,
                        state.payload.cardLastDigits,
                        state.payload.cardType
                    )
                    Transaction.State.RequireSignature(
                        info = authorizing.info,
                        readerInfo = authorizing.readerInfo,
                        cardEntryMode = authorizing.cardEntryMode,
                        cardInfo = cardInfo,
                        merchantInfo = state.merchantInfo,
                        reader = authorizing.reader
                    )
                }
                is TransactionReaderStates.RemoveCard -> {
                    // RemoveCard is shown only while the card is still inserted; with a card
                    // already removed or read contactlessly, this state waits for Completing.
                    if (state.stats.cardPresenceState == CardPresenceState.CardInserted) {
                        Transaction.State.RemoveCard(
                            authorizing.info,
                            authorizing.readerInfo,
                            authorizing.cardEntryMode,
                            state.payload,
                            authorizing.reader
                        )
                    } else {
                        authorizing
                    }
                }
                is TransactionReaderStates.Completing -> {
                    // toResult derives the outcome from the payload, and the raw payload is kept
                    // next to it.
                    Transaction.State.Completed(
                        authorizing.info,
                        authorizing.readerInfo,
                        authorizing.cardEntryMode,
                        TransactionResultKt.toResult(state.payload),
                        state.payload
                    )
                }
                else -> authorizing
            }
        }
        else -> throw InvalidTransitionException(authorizing, action)
    }

    /**
     * Waits for the caller's signature. UploadSignature moves to UploadingSignature, on whose
     * entry mutate forwards the signature to the reader.
     */
    private fun reduce(
        signature: Transaction.State.RequireSignature,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.UpdateReaderState -> {
            when (val state = action.state) {
                is ReaderState.Disconnected -> Transaction.State.Failed(
                    signature.info, TransactionFailureReason.ReaderDisconnected(translations)
                )
                is ReaderState.FallingInSleep -> Transaction.State.Failed(
                    signature.info, TransactionFailureReason.ReaderDisconnected(translations)
                )
                is ReaderState.Sleeping -> Transaction.State.Failed(
                    signature.info, TransactionFailureReason.ReaderDisconnected(translations)
                )
                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    signature.info, state.reason
                )
                else -> signature
            }
        }
        is Transaction.Action.UploadSignature -> {
            Transaction.State.UploadingSignature(
                signature.info,
                signature.readerInfo,
                signature.cardEntryMode,
                action.signature,
                signature.reader
            )
        }
        Transaction.Action.Cancel -> Transaction.State.Canceling(
            signature.info, signature.readerInfo, signature.reader
        )
        else -> throw InvalidTransitionException(signature, action)
    }

    private fun reduce(
        signature: Transaction.State.UploadingSignature,
        action: Transaction.Action
    ): Transaction.State {
        // Only reader states are accepted here; Cancel and every other action throw
        // InvalidTransitionException.
        if (action !is Transaction.Action.UpdateReaderState) {
            throw InvalidTransitionException(signature, action)
        }
        val state = action.state
        return when (state) {
            is ReaderState.Disconnected -> Transaction.State.Failed(
                signature.info, TransactionFailureReason.ReaderDisconnected(translations)
            )
            is ReaderState.FallingInSleep -> Transaction.State.Failed(
                signature.info, TransactionFailureReason.ReaderDisconnected(translations)
            )
            is ReaderState.Sleeping -> Transaction.State.Failed(
                signature.info, TransactionFailureReason.ReaderDisconnected(translations)
            )
            is TransactionReaderStates.Declined -> {
                Transaction.State.Failed(signature.info, state.reason)
            }
            is TransactionReaderStates.RemoveCard -> {
                // The same rule as in Authorizing: RemoveCard is shown only for an inserted card,
                // otherwise this state waits for Completing.
                if (state.stats.cardPresenceState == CardPresenceState.CardInserted) {
                    Transaction.State.RemoveCard(
                        signature.info,
                        signature.readerInfo,
                        signature.cardEntryMode,
                        state.payload,
                        signature.reader
                    )
                } else {
                    signature
                }
            }
            is TransactionReaderStates.Completing -> {
                Transaction.State.Completed(
                    signature.info,
                    signature.readerInfo,
                    signature.cardEntryMode,
                    TransactionResultKt.toResult(state.payload),
                    state.payload
                )
            }
            else -> signature
        }
    }

    /**
     * Disconnect, sleep or falling asleep all count as completion, using the payload stored on
     * entering RemoveCard. Cancel is accepted but ignored.
     */
    private fun reduce(
        card: Transaction.State.RemoveCard,
        action: Transaction.Action
    ): Transaction.State {
        return if (action is Transaction.Action.UpdateReaderState) {
            val state = action.state
            when (state) {
                is ReaderState.Sleeping -> Transaction.State.Completed(
                    card.info,
                    card.readerInfo,
                    card.cardEntryMode,
                    TransactionResultKt.toResult(card.payload),
                    card.payload
                )
                is ReaderState.FallingInSleep -> Transaction.State.Completed(
                    card.info,
                    card.readerInfo,
                    card.cardEntryMode,
                    TransactionResultKt.toResult(card.payload),
                    card.payload
                )
                is ReaderState.Disconnected -> Transaction.State.Completed(
                    card.info,
                    card.readerInfo,
                    card.cardEntryMode,
                    TransactionResultKt.toResult(card.payload),
                    card.payload
                )
                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    card.info, state.reason
                )
                is TransactionReaderStates.Completing -> {
                    // The payload stored in this state is used, not the one carried by the
                    // Completing state.
                    Transaction.State.Completed(
                        card.info,
                        card.readerInfo,
                        card.cardEntryMode,
                        TransactionResultKt.toResult(card.payload),
                        card.payload
                    )
                }
                else -> card
            }
        } else if (action is Transaction.Action.Cancel) { // Cancel is ignored in this state
            card
        } else {
            throw InvalidTransitionException(card, action)
        }
    }

    /**
     * Waits for the reader to confirm the cancel that mutate sent. Sleep, falling asleep or
     * disconnect end as CanceledByUser, while a decline keeps the reader's reason.
     */
    private fun reduce(
        canceling: Transaction.State.Canceling,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.UpdateReaderState -> {
            when (val state = action.state) {
                is ReaderState.Sleeping -> Transaction.State.Failed(
                    canceling.info, TransactionFailureReason.CanceledByUser(translations)
                )
                is ReaderState.FallingInSleep -> Transaction.State.Failed(
                    canceling.info, TransactionFailureReason.CanceledByUser(translations)
                )
                is ReaderState.Disconnected -> Transaction.State.Failed(
                    canceling.info, TransactionFailureReason.CanceledByUser(translations)
                )
                is TransactionReaderStates.Declined -> {
                    Transaction.State.Failed(canceling.info, state.reason)
                }
                is TransactionReaderStates.Completing -> {
                    // The reader may still complete the payment. The entry mode then comes from
                    // the card presence, falling back to Contactless when no card is presented,
                    // because toCardEntryMode throws for Unknown and NotPresented.
                    Transaction.State.Completed(
                        canceling.info,
                        canceling.readerInfo,
                        if (state.stats.cardPresenceState.isCardPresented()) {
                            state.stats.toCardEntryMode()
                        } else {
                            CardEntryMode.Contactless
                        },
                        TransactionResultKt.toResult(state.payload),
                        state.payload
                    )
                }
                else -> canceling
            }
        }
        // A repeated Cancel returns the same instance.
        Transaction.Action.Cancel -> canceling
        else -> throw InvalidTransitionException(canceling, action)
    }

    /**
     * Terminal. Reader states are ignored and any other action throws. readerOrNull returns null
     * here, so mutate detaches the reader observer.
     */
    private fun reduce(
        completed: Transaction.State.Completed,
        action: Transaction.Action
    ): Transaction.State = when (action) {
        is Transaction.Action.UpdateReaderState -> completed
        else -> throw InvalidTransitionException(completed, action)
    }

    /**
     * Terminal like Completed, but late AvailableReaders and SelectReader are also ignored,
     * because Failed can be entered from reader-selection states while those actions are still on
     * their way.
     */
    private fun reduce(failed: Transaction.State.Failed, action: Transaction.Action): Transaction.State {
        return when (action) {
            is Transaction.Action.AvailableReaders -> failed
            is Transaction.Action.UpdateReaderState -> failed
            is Transaction.Action.SelectReader -> failed
            else -> throw InvalidTransitionException(failed, action)
        }
    }

    /**
     * Works out what an Updating reader state means for the current state; the caller passes its
     * own state plus its info, reader info and Reader.
     */
    @SuppressWarnings("ComplexMethod")
    private fun onUpdatingReader(
        state: Transaction.State,
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        reader: Reader,
        updating: ReaderState.Updating
    ): Transaction.State = when (updating.configuration.softwareUpdate) {
        // With a necessary software update, Started, Failed and Rebooting map to ReaderUpdating,
        // UpdateFailed and ReaderRebooting. Each gets the reader info refreshed from the update
        // state, and other update states keep the current state.
        ReaderSoftwareUpdate.Necessary -> {
            when (updating) {
                is UpdateReaderStates.Started -> {
                    // toUpdateProgress needs an InProgress update status here and throws
                    // AssertionError for any other status.
                    Transaction.State.ReaderUpdating(
                        info,
                        SelectedReaderInfo(
                            readerInfo.tag,
                            updating.info,
                            updating.stats
                        ),
                        toUpdateProgress(updating.stats),
                        reader
                    )
                }
                is UpdateReaderStates.Failed -> {
                    Transaction.State.UpdateFailed(
                        info,
                        SelectedReaderInfo(readerInfo.tag, updating.info, updating.stats),
                        updating.error,
                        reader
                    )
                }
                is UpdateReaderStates.Rebooting -> {
                    Transaction.State.ReaderRebooting(
                        info,
                        SelectedReaderInfo(readerInfo.tag, updating.info, updating.stats),
                        reader
                    )
                }
                else -> state
            }
        }
        else -> {
            // Without a necessary update, an Updating state that is also ReadyForTransaction moves
            // any of the four connection-wait states to Preparing, with the reader info refreshed
            // from the update state.
            val ready = updating is TransactionReaderStates.ReadyForTransaction
            when {
                state is Transaction.State.ReservingReader && ready -> {
                    Transaction.State.Preparing(
                        info,
                        SelectedReaderInfo(state.readerInfo.tag, updating.info, updating.stats),
                        reader
                    )
                }
                state is Transaction.State.WakingUpReader && ready -> {
                    Transaction.State.Preparing(
                        info,
                        SelectedReaderInfo(state.readerInfo.tag, updating.info, updating.stats),
                        reader
                    )
                }
                state is Transaction.State.WaitingReaderConnected && ready -> {
                    Transaction.State.Preparing(
                        info,
                        SelectedReaderInfo(state.readerInfo.tag, updating.info, updating.stats),
                        reader
                    )
                }
                state is Transaction.State.WaitingReaderTurnedOn && ready -> {
                    Transaction.State.Preparing(
                        info,
                        SelectedReaderInfo(state.readerInfo.tag, updating.info, updating.stats),
                        reader
                    )
                }
                // The three update states are entered only through the Necessary branch, so they
                // are treated as impossible here and throw AssertionError.
                state is Transaction.State.ReaderUpdating ->
                    throw AssertionError("Updating state should be possible only for mandatory update")
                state is Transaction.State.UpdateFailed ->
                    throw AssertionError("Updating state should be possible only for mandatory update")
                state is Transaction.State.ReaderRebooting ->
                    throw AssertionError("Updating state should be possible only for mandatory update")
                else -> state
            }
        }
    }

    /**
     * Handles transaction-level reader states while Preparing, once the state is known to be for
     * this transaction.
     */
    @SuppressWarnings("ComplexMethod")
    private fun onTransactionReaderStatesWhilePreparing(
        preparing: Transaction.State.Preparing,
        states: TransactionReaderStates
    ): Transaction.State {
        // A reader state for a different transaction id means the reader is working on another
        // payment. The flow returns to LoadingReaders with exclusions cleared, and mutate detaches
        // from this reader.
        return if (states.transaction.id != preparing.info.id) {
            Transaction.State.LoadingReaders(preparing.info, emptySet())
        } else {
            when (states) {
                is TransactionReaderStates.Declined -> Transaction.State.Failed(
                    preparing.info, states.reason
                )
                is TransactionReaderStates.RequestingGratuity -> {
                    // The gratuity mode is the request type the reader reported.
                    Transaction.State.WaitingForGratuity(
                        info = preparing.info,
                        readerInfo = preparing.readerInfo,
                        mode = states.requestType,
                        reader = preparing.reader
                    )
                }
                is TransactionReaderStates.SelectingInstallment -> {
                    // The reader's transaction, not the local info, is used from here on.
                    Transaction.State.SelectInstallment(
                        info = states.transaction,
                        readerInfo = preparing.readerInfo,
                        options = states.options,
                        reader = preparing.reader
                    )
                }
                is TransactionReaderStates.HasFinalAmount -> {
                    Transaction.State.Initializing(
                        states.transaction, preparing.readerInfo, preparing.reader
                    )
                }
                else -> preparing
            }
        }
    }

    /**
     * Applies the side effects of a move from previous to next: reader commands first, then
     * observer registration, reporting and the reader subscription. Preparing, WakingUpReader and
     * UploadingSignature send their commands only on entry. Canceling, SelectingInstallment and
     * SelectingPaymentApp send theirs whenever next is that state, with no check of previous.
     */
    @SuppressWarnings("LongMethod")
    internal fun mutate(
        previous: Transaction.State,
        next: Transaction.State
    ) {
        when (next) {
            is Transaction.State.Preparing -> if (previous !is Transaction.State.Preparing) {
                // Starts the payment on the reader with the current info; a Preparing to Preparing
                // update sends nothing.
                next.reader.command(TransactionReaderCommands.Start(next.info))
            }
            is Transaction.State.WakingUpReader -> if (previous !is Transaction.State.WakingUpReader) {
                // Sent once per entry, so each new Sleeping state that re-enters WakingUpReader
                // sends another WakeUp.
                next.reader.command(ReaderCommand.WakeUp)
            }
            is Transaction.State.UploadingSignature -> {
                if (previous !is Transaction.State.UploadingSignature) {
                    // Sends this transaction's id and the collected signature only on entering
                    // UploadingSignature.
                    next.reader.command(
                        TransactionReaderCommands.SignatureCollected(
                            id, next.signature
                        )
                    )
                }
            }
            is Transaction.State.Canceling -> {
                // The cancel command carries this transaction's id and CanceledByUser.
                next.reader.command(
                    TransactionReaderCommands.Cancel(
                        id, TransactionFailureReason.CanceledByUser(translations)
                    )
                )
            }
            is Transaction.State.SelectingInstallment -> {
                // Uses the option matched from the offered list, keyed by the info id.
                next.reader.command(
                    InstallmentManager.Command.SelectInstallment(next.info.id, next.option)
                )
            }
            is Transaction.State.SelectingPaymentApp -> {
                next.reader.command(
                    TransactionsInitializer.Command.SelectExtApp(next.info.id, next.app.id)
                )
            }
            else -> {}
        }
        // The config observer belongs to LoadingPaymentInfo alone: it is added on entry and
        // removed on exit. Staying in the state changes nothing, so it is never added twice.
        val wasLoadingPaymentInfo = previous is Transaction.State.LoadingPaymentInfo
        if (!wasLoadingPaymentInfo && next is Transaction.State.LoadingPaymentInfo) {
            userConfigState.addObserver(userConfigObserver, eventsLoop)
        }
        if (wasLoadingPaymentInfo && next !is Transaction.State.LoadingPaymentInfo) {
            userConfigState.removeObserver(userConfigObserver)
        }
        // The same enter/leave pattern applies to the readers provider and the requirements
        // checker, with membership given by observeReadersProvider and observeRequirements.
        // Example: SelectReader to ReservingReader keeps both; ReservingReader to Preparing
        // removes both; LoadingReaders to RequirementsDenied removes only the readers observer.
        if (!previous.observeReadersProvider() && next.observeReadersProvider()) {
            readersProviderHolder.state.addObserver(availableReadersObserver, eventsLoop)
        }
        if (previous.observeReadersProvider() && !next.observeReadersProvider()) {
            readersProviderHolder.state.removeObserver(availableReadersObserver)
        }
        if (!previous.observeRequirements() && next.observeRequirements()) {
            requirementsChecker.state.addObserver(requirementsObserver, eventsLoop)
        }
        if (previous.observeRequirements() && !next.observeRequirements()) {
            requirementsChecker.state.removeObserver(requirementsObserver)
        }
        // Both states are passed to the reporter.
        reporter.report(previous, next)
        // Done last, after the commands for the new state have been sent.
        mutateReaderStateSubscription(previous.readerOrNull(), next.readerOrNull())
    }

    /**
     * Keeps readerStateObserver attached to the reader held by the state. Entering a state with a
     * reader adds it and leaving for one without a reader removes it. Moving between two states
     * with readers needs an equal Reader and throws AssertionError otherwise, so a reader can only
     * change by passing through a state without one.
     */
    private fun mutateReaderStateSubscription(previous: Reader?, next: Reader?) {
        when {
            next != null -> {
                when {
                    previous != null -> if (previous != next) throw AssertionError()
                    else -> next.state.addObserver(readerStateObserver, eventsLoop)
                }
            }
            // removeObserver is called only when the old reader's state is not null.
            previous != null -> previous.state?.removeObserver(readerStateObserver)
        }
    }

    /**
     * Turns the update status in the reader stats into an Int progress; only InProgress is
     * supported.
     */
    private fun toUpdateProgress(stats: CardReaderStats): Int {
        return when (val status = stats.updateStatus) {
            is ReaderUpdateStatus.InProgress -> status.progress
            else -> throw AssertionError("Unsupported reader update status $status")
        }
    }

    private fun CardReaderStats.toCardEntryMode(): CardEntryMode {
        return cardPresenceState.toCardEntryMode()
    }

    /**
     * Only a presented card has an entry mode: Unknown and NotPresented throw AssertionError, so
     * callers check isCardPresented first.
     */
    private fun CardPresenceState.toCardEntryMode(): CardEntryMode {
        return when (this) {
            CardPresenceState.Unknown -> throw AssertionError()
            CardPresenceState.NotPresented -> throw AssertionError()
            CardPresenceState.CardInserted -> CardEntryMode.Chip
            CardPresenceState.CardSwiped -> CardEntryMode.Magstripe
            CardPresenceState.CtlsCardRead -> CardEntryMode.Contactless
        }
    }

    /**
     * Returns excluded minus the tags of online readers, so offline readers stay excluded.
     * Example: {A, B} with A online gives {B}; an empty exclusion set gives an empty result.
     */
    private fun removeOnlineReaders(
        excluded: Set<String>,
        readers: List<AvailableReader>
    ): Set<String> {
        return excluded - readers.asSequence()
            .filter { it.isOnline }
            .map { it.tag }
    }

    /**
     * States that need the available-readers list: the three reader-selection states plus
     * ReservingReader, where the reserved reader's disappearance is detected.
     */
    private fun Transaction.State.observeReadersProvider(): Boolean {
        return this is Transaction.State.LoadingReaders
            || this is Transaction.State.NoReaderAvailable
            || this is Transaction.State.SelectReader
            || this is Transaction.State.ReservingReader
    }

    /**
     * States in which requirement changes still move the flow. Once a state outside this list is
     * entered, such as Preparing or the update states, mutate removes the requirements observer.
     */
    private fun Transaction.State.observeRequirements(): Boolean {
        return this is Transaction.State.CheckingRequirements
            || this is Transaction.State.RequirementsDenied
            || this is Transaction.State.LoadingReaders
            || this is Transaction.State.NoReaderAvailable
            || this is Transaction.State.SelectReader
            || this is Transaction.State.ReservingReader
            || this is Transaction.State.WaitingReaderConnected
            || this is Transaction.State.WaitingReaderTurnedOn
            || this is Transaction.State.WakingUpReader
    }

    /**
     * The Reader held by each state: null before a reader is reserved and after Completed or
     * Failed. The when has no else, so every new state type needs a decision here, and
     * mutateReaderStateSubscription depends on it.
     */
    private fun Transaction.State.readerOrNull(): Reader? {
        return when (this) {
            Transaction.State.Initial,
            is Transaction.State.LoadingPaymentInfo,
            is Transaction.State.LoadingReaders,
            is Transaction.State.SelectReader,
            is Transaction.State.NoReaderAvailable,
            is Transaction.State.CheckingRequirements,
            is Transaction.State.RequirementsDenied -> null
            is Transaction.State.ReservingReader -> reader
            is Transaction.State.WaitingReaderConnected -> reader
            is Transaction.State.WaitingReaderTurnedOn -> reader
            is Transaction.State.ReaderUpdating -> reader
            is Transaction.State.UpdateFailed -> reader
            is Transaction.State.ReaderRebooting -> reader
            is Transaction.State.WakingUpReader -> reader
            is Transaction.State.SelectInstallment -> reader
            is Transaction.State.SelectingInstallment -> reader
            is Transaction.State.Preparing -> reader
            is Transaction.State.WaitingForGratuity -> reader
            is Transaction.State.WrongGratuityValue -> reader
            is Transaction.State.Initializing -> reader
            is Transaction.State.PresentCard -> reader
            is Transaction.State.CardPresented -> reader
            is Transaction.State.PaymentAppList -> reader
            is Transaction.State.SelectingPaymentApp -> reader
            is Transaction.State.PinEntrance -> reader
            is Transaction.State.WrongPinEntered -> reader
            is Transaction.State.Authorizing -> reader
            is Transaction.State.RequireSignature -> reader
            is Transaction.State.UploadingSignature -> reader
            is Transaction.State.RemoveCard -> reader
            is Transaction.State.Canceling -> reader
            is Transaction.State.Completed -> null
            is Transaction.State.Failed -> null
        }
    }
}
