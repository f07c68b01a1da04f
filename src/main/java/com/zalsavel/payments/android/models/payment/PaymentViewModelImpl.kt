/*
 * Runs a card payment screen as a state machine. View intents and updates from the
 * TransactionsManager and from one Transaction all become Actions. reduce maps the current state
 * and an Action to the next state, and mutate carries out the side effects of each change. Leaving
 * Initial subscribes to the manager, which leads either to scheduling a new transaction or to
 * attaching to one with the same reference; from then on the manager observer is swapped for an
 * observer on that transaction. Commands to the transaction, such as installment, reader, app,
 * signature and cancel, are sent only from mutate, when the matching state is entered.
 */
package com.zalsavel.payments.android.models.payment

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.AvailableReader
import com.zalsavel.payments.android.payment.CardEntryMode
import com.zalsavel.payments.android.payment.CardInfo
import com.zalsavel.payments.android.payment.CardPaymentApp
import com.zalsavel.payments.android.payment.GratuityRequestType
import com.zalsavel.payments.android.payment.GratuityValueError
import com.zalsavel.payments.android.payment.InstallmentOption
import com.zalsavel.payments.android.payment.MerchantInfo
import com.zalsavel.payments.android.payment.PurchaseInfo
import com.zalsavel.payments.android.payment.SelectedReaderInfo
import com.zalsavel.payments.android.payment.Signature
import com.zalsavel.payments.android.payment.Transaction
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.TransactionReference
import com.zalsavel.payments.android.payment.TransactionsManager
import com.zalsavel.payments.android.readers.core.Requirement
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError

/**
 * Holds no state of its own beyond _state and the two observers. Everything visible to the view is
 * derived from the sequence of Actions passed through action(), so a given starting state and
 * Action sequence always yields the same states.
 */
internal class PaymentViewModelImpl(
    private val transactionsManager: TransactionsManager
) : PaymentViewModel {

    /**
     * Starts in Initial and hands mutate to the state holder as its change callback. That callback
     * is where observers are attached or detached and where commands reach the manager or the
     * transaction; the reduce functions themselves never call out.
     */
    private val _state = MutableState.create<PaymentViewModel.State>(State.Initial, ::mutate)

    /**
     * Exposes the same holder typed only as a readable State, so callers can observe but only
     * intent() can change it.
     */
    override val state: com.zalsavel.android.commons.state.State<PaymentViewModel.State> = _state

    /**
     * Attached to exactly one transaction while the view state implements StateWithTransaction,
     * and detached when leaving such states. Each reported Transaction.State is wrapped in a
     * matching Action that copies its fields; any transaction state not listed falls into the
     * empty else branch and changes nothing.
     */
    private val transactionStateObserver = object : StateObserver<Transaction.State> {
        override fun onNext(state: Transaction.State) {
            // Some names differ between the two sides. NoReaderAvailable becomes ConnectReader,
            // and the transaction's ReservingReader becomes WaitingForReader. The view's own
            // ReservingReader state is produced only by SelectReader, when this class picks a
            // reader.
            when (state) {
                is Transaction.State.RequirementsDenied -> action(
                    Action.RequirementsDenied(state.info, state.requirements)
                )
                is Transaction.State.SelectReader -> action(
                    Action.SelectReader(
                        state.info,
                        state.readers
                    )
                )
                is Transaction.State.NoReaderAvailable -> action(Action.ConnectReader(state.info))
                is Transaction.State.SelectInstallment -> action(
                    Action.SelectInstallment(
                        state.info,
                        state.options
                    )
                )
                is Transaction.State.ReservingReader -> action(
                    Action.WaitingForReader(
                        state.info,
                        state.readerInfo
                    )
                )
                is Transaction.State.WaitingReaderConnected -> action(
                    Action.ConnectingToReader(
                        state.info,
                        state.readerInfo
                    )
                )
                is Transaction.State.WaitingReaderTurnedOn -> action(
                    Action.PowerOnReader(state.info, state.readerInfo)
                )
                is Transaction.State.WakingUpReader -> action(
                    Action.WakingUpReader(state.info, state.readerInfo)
                )
                is Transaction.State.ReaderUpdating -> action(
                    Action.ReaderUpdating(state.info, state.readerInfo, state.progress)
                )
                is Transaction.State.UpdateFailed -> action(
                    Action.UpdateFailed(state.info, state.readerInfo, state.error)
                )
                is Transaction.State.ReaderRebooting -> action(
                    Action.ReaderRebooting(state.info, state.readerInfo)
                )
                is Transaction.State.WaitingForGratuity -> action(
                    Action.WaitForGratuity(state.info, state.readerInfo, state.mode)
                )
                is Transaction.State.WrongGratuityValue -> action(
                    Action.SetWrongGratuityValue(state.info, state.readerInfo, state.mode, state.error)
                )
                is Transaction.State.Initializing -> action(
                    Action.Initializing(state.info, state.readerInfo)
                )
                is Transaction.State.PresentCard -> action(
                    Action.PresentCard(
                        state.info,
                        state.readerInfo
                    )
                )
                is Transaction.State.CardPresented -> action(
                    Action.CardPresented(
                        state.info,
                        state.readerInfo,
                        state.cardEntryMode
                    )
                )
                is Transaction.State.PaymentAppList -> action(
                    Action.SelectPaymentApp(state.info, state.readerInfo, state.cardEntryMode, state.apps)
                )
                is Transaction.State.PinEntrance -> action(
                    Action.PinEntrance(state.canSkipPin, state.digits, state.info, state.readerInfo)
                )
                is Transaction.State.WrongPinEntered -> action(
                    Action.WrongPinEntered(state.canSkipPin, state.lastAttempt, state.info, state.readerInfo)
                )
                is Transaction.State.Authorizing -> action(
                    Action.Authorizing(state.info, state.readerInfo)
                )
                is Transaction.State.RequireSignature -> action(
                    Action.RequireSignature(state.info, state.readerInfo, state.cardInfo, state.merchantInfo)
                )
                is Transaction.State.UploadingSignature -> action(
                    Action.UploadingSignature(state.info, state.readerInfo)
                )
                is Transaction.State.RemoveCard -> action(
                    Action.RemoveCard(state.info, state.readerInfo)
                )
                is Transaction.State.Completed -> action(
                    Action.Complete(state.info, state.readerInfo, state.result)
                )
                is Transaction.State.Failed -> action(Action.Failed(state.reason))
                else -> {}
            }
        }
    }

    /**
     * Listens to the manager only between leaving Initial and reaching the first
     * transaction-bearing state. For HasTransaction, the active and finished lists are
     * concatenated, so a reference can also be matched against a transaction that has already
     * finished.
     */
    private val transactionsManagerStateObserver =
        object : StateObserver<TransactionsManager.State> {
            override fun onNext(state: TransactionsManager.State) {
                when (state) {
                    is TransactionsManager.State.Empty -> action(Action.NoTransactions)
                    is TransactionsManager.State.HasTransaction -> action(
                        Action.HasTransactions(state.active + state.finished)
                    )
                }
            }
        }

    /**
     * View intents enter through the same action() path as transaction updates, so both kinds are
     * reduced against whatever state is current at that moment.
     */
    override fun intent(intent: PaymentViewModel.ViewIntent) {
        action(Action.Intent(intent))
    }

    /**
     * Computes the next state from the current one and logs the pair with the Action. For example,
     * an empty manager while connecting logs "State: ConnectingToTransactionsManager ->
     * Scheduling. Action: NoTransactions". The short toString overrides below keep these lines
     * compact.
     */
    private fun action(action: Action) {
        _state.update {
            reduce(it, action).also { newState ->
                PaymentViewModelKt.getPaymentViewModel(Log).d("State: $it -> $newState. Action: $action")
            }
        }
    }

    /**
     * Dispatches on the Action's concrete type. Smart casting in each branch selects the matching
     * private reduce overload. Because the when has no else branch and Action is sealed, adding a
     * new Action subclass fails to compile until a branch is added here.
     */
    internal fun reduce(state: PaymentViewModel.State, action: Action): PaymentViewModel.State =
        when (action) {
            is Action.Intent -> reduce(state, action.intent)
            is Action.NoTransactions -> reduce(state, action)
            is Action.HasTransactions -> reduce(state, action)
            is Action.RequirementsDenied -> reduce(state, action)
            is Action.SelectInstallment -> reduce(state, action)
            is Action.SelectReader -> reduce(state, action)
            is Action.ConnectReader -> reduce(state, action)
            is Action.WaitingForReader -> reduce(state, action)
            is Action.ConnectingToReader -> reduce(state, action)
            is Action.PowerOnReader -> reduce(state, action)
            is Action.WakingUpReader -> reduce(state, action)
            is Action.ReaderUpdating -> reduce(state, action)
            is Action.UpdateFailed -> reduce(state, action)
            is Action.ReaderRebooting -> reduce(state, action)
            is Action.WaitForGratuity -> reduce(state, action)
            is Action.SetWrongGratuityValue -> reduce(state, action)
            is Action.Initializing -> reduce(state, action)
            is Action.PresentCard -> reduce(state, action)
            is Action.CardPresented -> reduce(state, action)
            is Action.SelectPaymentApp -> reduce(state, action)
            is Action.PinEntrance -> reduce(state, action)
            is Action.WrongPinEntered -> reduce(state, action)
            is Action.Authorizing -> reduce(state, action)
            is Action.RequireSignature -> reduce(state, action)
            is Action.UploadingSignature -> reduce(state, action)
            is Action.RemoveCard -> reduce(state, action)
            is Action.Complete -> reduce(state, action)
            is Action.Failed -> reduce(state, action)
        }

    /**
     * Dispatches view intents the same way. The when expression has no else branch, so every
     * ViewIntent type must be handled here.
     */
    private fun reduce(
        state: PaymentViewModel.State,
        intent: PaymentViewModel.ViewIntent
    ): PaymentViewModel.State =
        when (intent) {
            is PaymentViewModel.ViewIntent.Start -> reduce(state, intent)
            is PaymentViewModel.ViewIntent.SelectInstallment -> reduce(state, intent)
            is PaymentViewModel.ViewIntent.SelectApp -> reduce(state, intent)
            is PaymentViewModel.ViewIntent.Stop -> reduce(state, intent)
            is PaymentViewModel.ViewIntent.UploadSignature -> reduce(state, intent)
            is PaymentViewModel.ViewIntent.Cancel -> reduce(state, intent)
        }

    /**
     * Accepted only from Initial. A second Start while a payment is in progress returns the same
     * state, so mutate sees no change and nothing is subscribed or scheduled twice.
     */
    private fun reduce(
        state: PaymentViewModel.State,
        start: PaymentViewModel.ViewIntent.Start
    ): PaymentViewModel.State =
        if (state is State.Initial) {
            State.ConnectingToTransactionsManager(start.amount, start.reference, start.features)
        } else {
            state
        }

    /**
     * Resets to Initial from any state, including Initial itself. mutate then detaches whichever
     * observer belongs to the previous state.
     */
    private fun reduce(
        state: PaymentViewModel.State,
        stop: PaymentViewModel.ViewIntent.Stop
    ): PaymentViewModel.State =
        State.Initial

    /**
     * Accepted only from the concrete RequireSignature state. It copies that state's fields and
     * adds the signature; mutate then forwards the signature to the transaction. A second
     * UploadSignature intent arrives while the state is already UploadSignature, which fails this
     * check, so the signature is not sent twice.
     */
    private fun reduce(
        state: PaymentViewModel.State,
        signature: PaymentViewModel.ViewIntent.UploadSignature
    ): PaymentViewModel.State =
        if (state is State.RequireSignature) {
            State.UploadSignature(signature.signature, state.info, state.cardReaderInfo, state.cardInfo, state.merchantInfo, state.transaction)
        } else {
            state
        }

    /**
     * Records the chosen option only while options are being offered. Entering
     * SelectingInstallment makes mutate send the option to the transaction; the state then waits
     * for the transaction to report its next state.
     */
    private fun reduce(
        state: PaymentViewModel.State,
        installment: PaymentViewModel.ViewIntent.SelectInstallment
    ): PaymentViewModel.State =
        if (state is State.SelectInstallment) {
            State.SelectingInstallment(installment.option, state.info, state.transaction)
        } else {
            state
        }

    /**
     * A state must both hold a transaction and implement CancelableState. Anything else, including
     * Completed, Failed and the states before a transaction is attached, ignores Cancel. Canceling
     * keeps the same transaction, so its later updates are still reduced.
     */
    private fun reduce(
        state: PaymentViewModel.State,
        cancel: PaymentViewModel.ViewIntent.Cancel
    ): PaymentViewModel.State {
        if (state is StateWithTransaction && state is PaymentViewModel.CancelableState) {
            return State.Canceling(state.transaction)
        }

        return state
    }

    /**
     * An empty manager while connecting means no transaction with this reference exists yet, so
     * the amount, reference and features move on to Scheduling, where mutate asks the manager to
     * schedule one. In any other state this Action is ignored.
     */
    private fun reduce(
        state: PaymentViewModel.State,
        transactions: Action.NoTransactions
    ): PaymentViewModel.State =
        if (state is State.ConnectingToTransactionsManager) {
            State.Scheduling(state.amount, state.reference, state.features)
        } else {
            state
        }

    /**
     * Looks up the payment's reference among the manager's transactions, but only in the two
     * states that come before a transaction is attached.
     */
    private fun reduce(
        state: PaymentViewModel.State,
        transactions: Action.HasTransactions
    ): PaymentViewModel.State {
        // While Scheduling, the match needs the very reference object that was passed to Start
        // (===). If no transaction matches, the same instance is returned, so mutate schedules
        // nothing further and the state keeps waiting for the next manager update.
        if (state is State.Scheduling) {
            val transaction = transactions.transactions.find { it.reference === state.reference }

            return transaction?.let { State.ConnectingToTransaction(it) } ?: state
        }

        // Here an equal reference is enough. Given [T1 with reference R] and a Start for R, the
        // state goes straight to ConnectingToTransaction(T1); for any other reference it goes to
        // Scheduling, and that transition makes mutate schedule a new transaction.
        if (state is State.ConnectingToTransactionsManager) {
            val transaction = transactions.transactions.find { it.reference == state.reference }

            return transaction?.let {
                State.ConnectingToTransaction(it)
            } ?: State.Scheduling(state.amount, state.reference, state.features)
        }

        return state
    }

    private fun reduce(
        state: PaymentViewModel.State,
        denied: Action.RequirementsDenied
    ): PaymentViewModel.State {
        // Like every reducer for a transaction update, this one ignores the update unless the
        // current state carries a transaction. The new state reuses state.transaction, not
        // anything from the Action, so the observed transaction never changes while the view stays
        // in transaction-bearing states.
        if (state !is StateWithTransaction) return state

        // A repeated denial whose list matches the requirements already shown keeps the current
        // instance. For example, shown [A] and denied again with [A] produces no new state.
        if (state is State.RequirementsDenied && denied.requirements.containsAll(state.requirements) &&
            state.requirements.containsAll(denied.requirements))
            return state

        // Any other denial replaces the current state. It carries the PurchaseInfo from the Action
        // together with the list as reported.
        return State.RequirementsDenied(denied.requirements, denied.info, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        installment: Action.SelectInstallment
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // Shows the offered options. The user's choice then arrives as the SelectInstallment
        // intent, handled above.
        return State.SelectInstallment(installment.options, installment.info, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        reader: Action.SelectReader
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // Picks a reader without asking the user: the first online reader, otherwise the first in
        // the list. For example, [A offline, B online] gives B, and [A offline, C offline] gives
        // A. An empty list makes first() throw NoSuchElementException.
        val availableReader = reader.readers.firstOrNull { it.isOnline } ?: reader.readers.first()

        // Only the tag is kept. On entering this state, mutate sends SelectReader(tag) to the
        // transaction.
        return State.ReservingReader(availableReader.tag, reader.info, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        reader: Action.ConnectReader
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // Reached when the transaction reports that no reader is available. It holds only the
        // transaction info, because no reader is known.
        return State.ConnectReader(reader.info, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        reader: Action.WaitingForReader
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // The transaction is reserving the reader chosen above. This state differs from the view's
        // ReservingReader, which only records the chosen tag before the transaction reports back.
        return State.WaitingForReader(reader.info, reader.cardReaderInfo, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        reader: Action.ConnectingToReader
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        return State.ConnectingToReader(reader.info, reader.cardReaderInfo, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        reader: Action.PowerOnReader
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // The PowerOnReader Action is shown as ReaderIsSwitchedOff, which means the reader has to
        // be turned on.
        return State.ReaderIsSwitchedOff(reader.info, reader.cardReaderInfo, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        reader: Action.WakingUpReader
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        return State.WakingUpReader(reader.info, reader.cardReaderInfo, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        updating: Action.ReaderUpdating
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // Progress is passed through unchanged, and each report builds a new state. Its value also
        // appears in that state's toString, for example "ReaderUpdating[40]".
        return State.ReaderUpdating(updating.info, updating.cardReaderInfo, updating.progress, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        failed: Action.UpdateFailed
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        return State.UpdateFailed(failed.info, failed.cardReaderInfo, failed.error, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        rebooting: Action.ReaderRebooting
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        return State.ReaderRebooting(rebooting.info, rebooting.cardReaderInfo, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        gratuity: Action.WaitForGratuity
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // Stores the gratuity request mode reported by the transaction; the value itself is
        // entered outside this class.
        return State.WaitingForGratuity(gratuity.info, gratuity.cardReaderInfo, state.transaction, gratuity.mode)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        value: Action.SetWrongGratuityValue
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // Keeps the same mode together with the error, so the view can ask for the gratuity again.
        return State.WrongGratuityValue(value.info, value.cardReaderInfo, state.transaction, value.mode, value.error)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        initializing: Action.Initializing
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // The transaction's Initializing state is shown as StartingTransaction.
        return State.StartingTransaction(initializing.info, initializing.cardReaderInfo, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        card: Action.PresentCard
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        return State.PresentCard(card.info, card.cardReaderInfo, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        presented: Action.CardPresented
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        return State.CardPresented(presented.info, presented.cardReaderInfo, presented.entryMode, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        app: Action.SelectPaymentApp
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // Only the app names are kept, in the order the transaction listed them. The view's
        // SelectApp intent is expected to return a position in this list, and that position is
        // forwarded unchanged.
        return State.PaymentAppsList(
            app.info,
            app.cardReaderInfo,
            app.entryMode,
            app.apps.map { it.name }.toList(),
            state.transaction
        )
    }

    private fun reduce(
        state: PaymentViewModel.State,
        app: PaymentViewModel.ViewIntent.SelectApp
    ): PaymentViewModel.State {
        // Accepted only while the list is shown. For example, with apps [X, Y], choosing 1 enters
        // SelectingPaymentsApp with appIndex 1, and mutate sends SelectPaymentsApp(1) to the
        // transaction.
        if (state is State.PaymentAppsList) {
            return State.SelectingPaymentsApp(
                state.info,
                state.cardReaderInfo,
                state.cardEntryMode,
                app.app,
                state.transaction
            )
        }

        return state
    }

    private fun reduce(
        state: PaymentViewModel.State,
        entrance: Action.PinEntrance
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // The Action's canSkipPin becomes the state's canSkipPinEntrance; digits is passed
        // through.
        return State.PinEntrance(
            entrance.canSkipPin,
            entrance.digits,
            entrance.info,
            entrance.cardReaderInfo,
            state.transaction
        )
    }

    private fun reduce(
        state: PaymentViewModel.State,
        entered: Action.WrongPinEntered
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // lastAttempt is passed through from the transaction, so the view can tell whether another
        // wrong PIN may follow.
        return State.WrongPinEntered(
            entered.canSkipPin,
            entered.lastAttempt,
            entered.info, entered.cardReaderInfo,
            state.transaction
        )
    }

    private fun reduce(
        state: PaymentViewModel.State,
        authorizing: Action.Authorizing
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        return State.Authorizing(authorizing.info, authorizing.cardReaderInfo, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        signature: Action.RequireSignature
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // The Action's field is named merchantIno; it fills the state's merchantInfo. The
        // signature itself comes later, through the UploadSignature intent.
        return State.RequireSignature(signature.info, signature.cardReaderInfo, signature.cardInfo, signature.merchantIno, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        signature: Action.UploadingSignature
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        return State.UploadingSignature(signature.info, signature.cardReaderInfo, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        card: Action.RemoveCard
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // The transaction's RemoveCard state is shown as WaitingCardRemoval.
        return State.WaitingCardRemoval(card.info, card.cardReaderInfo, state.transaction)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        complete: Action.Complete
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // Completed does not implement StateWithTransaction. Reaching it therefore makes mutate
        // detach the transaction observer, and later transaction updates or Cancel intents are
        // ignored until Stop.
        return State.Completed(complete.info, complete.cardReaderInfo, complete.payload)
    }

    private fun reduce(
        state: PaymentViewModel.State,
        failed: Action.Failed
    ): PaymentViewModel.State {
        if (state !is StateWithTransaction) return state

        // Only the failure reason is kept. Like Completed, this leaves the transaction-bearing
        // states, so mutate stops observing the transaction. Start is still ignored, because only
        // Initial accepts it, so a new payment needs Stop first.
        return State.Failed(failed.reason)
    }

    /**
     * Compares the previous and next state and performs the side effects of that change. Each
     * check tests a specific pair, so a command is sent once when a state is entered, not again on
     * later updates that stay in that state. It is also where subscriptions to the manager and to
     * the transaction are added and removed.
     */
    internal fun mutate(previous: PaymentViewModel.State, next: PaymentViewModel.State) {
        // isTransition only records whether the change starts from Initial; it is not a general
        // flag for whether the state changed.
        val isTransition = previous is State.Initial

        if (isTransition && next is State.ConnectingToTransactionsManager) {
            transactionsManager.state.addObserver(transactionsManagerStateObserver)
        }

        // Covers Stop from any non-Initial state. This matters most while still connecting or
        // scheduling, because then the manager observer has not been swapped out yet.
        if (!isTransition && next is State.Initial) {
            transactionsManager.state.removeObserver(transactionsManagerStateObserver)
        }

        // Sends the chosen installment once, on entry. Reducing further Actions while in
        // SelectingInstallment builds other states, so this check does not fire again for the same
        // choice.
        if (previous !is State.SelectingInstallment && next is State.SelectingInstallment) {
            next.transaction.action(Transaction.Action.SelectInstallment(next.option))
        }

        if (previous !is State.ReservingReader && next is State.ReservingReader) {
            next.transaction.action(Transaction.Action.SelectReader(next.tag))
        }

        // Scheduling is requested only on the change from connecting to scheduling. Staying in
        // Scheduling, which returns the same instance, never schedules again.
        if (previous is State.ConnectingToTransactionsManager && next is State.Scheduling) {
            transactionsManager.action(
                TransactionsManager.Action.ScheduleTransaction(
                    next.amount,
                    next.reference,
                    next.features
                )
            )
        }

        // The reducer builds SelectingPaymentsApp only from PaymentAppsList, so this pair matches
        // exactly one SelectApp intent per list shown.
        if (previous is State.PaymentAppsList && next is State.SelectingPaymentsApp) {
            next.transaction.action(Transaction.Action.SelectPaymentsApp(next.appIndex))
        }

        // Computed before the observer swaps below, so both swaps compare against the state that
        // was actually left.
        val wasStateWithTransaction = previous is StateWithTransaction
        // On attaching a transaction, the manager observer is removed first. After that, only the
        // transaction's own updates drive the state.
        if (!wasStateWithTransaction && next is StateWithTransaction) {
            transactionsManager.state.removeObserver(transactionsManagerStateObserver)
            next.transaction.state.addObserver(transactionStateObserver)
        }

        // Leaving the transaction-bearing states, through Completed, Failed or Stop, detaches from
        // the transaction that the previous state held. The cast holds because
        // wasStateWithTransaction was computed from previous.
        if (wasStateWithTransaction && next !is StateWithTransaction) {
            (previous as StateWithTransaction).transaction.state.removeObserver(transactionStateObserver)
        }

        // Reached only through the UploadSignature intent, which copies the signature into next,
        // so the signature sent is the one the user gave.
        if (previous is State.RequireSignature && next is State.UploadSignature) {
            next.transaction.action(Transaction.Action.UploadSignature(next.signature))
        }

        // Cancel is sent once, on entering Canceling. The transaction observer stays attached,
        // because Canceling still holds the transaction, so its final state is still reduced.
        if (previous !is State.Canceling && next is State.Canceling) {
            next.transaction.action(Transaction.Action.Cancel)
        }
    }

    /**
     * Marks view states bound to a running transaction. Transaction updates are reduced only while
     * the state implements it, and mutate uses it to decide when to attach and detach
     * transactionStateObserver.
     */
    internal interface StateWithTransaction {
        val transaction: Transaction
    }

    /**
     * Internal inputs to reduce. Intent wraps a view intent, NoTransactions and HasTransactions
     * come from the manager, and the rest mirror transaction states one to one, carrying that
     * state's fields. Only Intent and RequirementsDenied include data in their toString.
     */
    internal sealed class Action {
        class Intent(val intent: PaymentViewModel.ViewIntent) : Action() {
            override fun toString(): String = "Intent[$intent]"
        }

        object NoTransactions : Action() {
            override fun toString(): String = "NoTransactions"
        }
        class HasTransactions(val transactions: List<Transaction>) : Action() {
            /**
             * Omits the transactions from the log text; only the name appears.
             */
            override fun toString(): String = "HasTransactions"
        }

        class RequirementsDenied(val info: PurchaseInfo, val requirements: List<Requirement>) : Action() {
            /**
             * The list is printed, so denied requirements are visible in the log.
             */
            override fun toString(): String = "RequirementsDenied[$requirements]"
        }
        class SelectInstallment(val info: TransactionInfo, val options: List<InstallmentOption>) : Action() {
            override fun toString(): String = "SelectInstallment"
        }

        /**
         * readers must not be empty, because choosing a reader falls back to first().
         */
        class SelectReader(val info: TransactionInfo, val readers: List<AvailableReader>) : Action() {
            override fun toString(): String = "SelectReader"
        }
        class ConnectReader(val info: TransactionInfo) : Action() {
            override fun toString(): String = "ConnectReader"
        }
        class WaitingForReader(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "WaitingForReader"
        }
        class ConnectingToReader(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "ConnectingToReader"
        }
        class PowerOnReader(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "PowerOnReader"
        }
        class WakingUpReader(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "WakingUpReader"
        }
        class ReaderUpdating(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val progress: Int) : Action() {
            override fun toString(): String = "ReaderUpdating"
        }
        class UpdateFailed(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val error: UpdateReaderError) : Action() {
            override fun toString(): String = "UpdateFailed"
        }
        class ReaderRebooting(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "ReaderRebooting"
        }

        class WaitForGratuity(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val mode: GratuityRequestType) : Action() {
            override fun toString(): String = "WaitForGratuity"
        }
        class SetWrongGratuityValue(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val mode: GratuityRequestType, val error: GratuityValueError) : Action() {
            override fun toString(): String = "SetWrongGratuityValue"
        }

        class Initializing(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "Initializing"
        }
        class PresentCard(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "PresentCard"
        }
        class CardPresented(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val entryMode: CardEntryMode) : Action() {
            override fun toString(): String = "CardPresented"
        }
        /**
         * apps are kept in order; the index chosen later refers to this order.
         */
        class SelectPaymentApp(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val entryMode: CardEntryMode, val apps: List<CardPaymentApp>) : Action() {
            override fun toString(): String = "SelectPaymentApp"
        }
        class PinEntrance(val canSkipPin: Boolean, val digits: Int, val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "PinEntrance"
        }
        class WrongPinEntered(val canSkipPin: Boolean, val lastAttempt: Boolean, val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "WrongPinEntered"
        }
        class Authorizing(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "Authorizing"
        }
        class RequireSignature(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val cardInfo: CardInfo, val merchantIno: MerchantInfo) : Action() {
            override fun toString(): String = "RequireSignature"
        }
        class UploadingSignature(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "UploadingSignature"
        }
        class RemoveCard(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo) : Action() {
            override fun toString(): String = "RemoveCard"
        }
        class Complete(val info: TransactionInfo, val cardReaderInfo: SelectedReaderInfo, val payload: Transaction.ResultPayload) : Action() {
            override fun toString(): String = "Complete"
        }
        class Failed(val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "Failed"
        }
    }

    /**
     * Groups the concrete view states. None of them extends this sealed class; each implements a
     * PaymentViewModel.State interface, and transaction-bearing ones also implement
     * StateWithTransaction. Checks such as "is State.RequireSignature" therefore test these
     * concrete classes, not the public interfaces.
     */
    private sealed class State {
        object Initial : PaymentViewModel.State.Initial {
            override fun toString(): String {
                return "Initial"
            }
        }

        /**
         * Carries the Start parameters until the manager reports. They are needed if a transaction
         * must be scheduled; features is passed on unchanged.
         */
        class ConnectingToTransactionsManager(
            val amount: Long,
            val reference: TransactionReference,
            val features: Long
        ) : PaymentViewModel.State.Loading {
            override fun toString(): String {
                return "ConnectingToTransactionsManager"
            }
        }

        /**
         * Holds the same parameters as the state before it. mutate reads them from next when
         * asking the manager to schedule the transaction.
         */
        class Scheduling(
            val amount: Long,
            val reference: TransactionReference,
            val features: Long
        ) : PaymentViewModel.State.Loading {
            override fun toString(): String {
                return "Scheduling"
            }
        }

        /**
         * The first transaction-bearing state. Entering it swaps the manager observer for the
         * transaction observer, and the transaction's current state then replaces this one.
         */
        class ConnectingToTransaction(
            override val transaction: Transaction
        ) : PaymentViewModel.State.Loading, StateWithTransaction {
            override fun toString(): String {
                return "ConnectingToTransaction"
            }
        }

        class RequirementsDenied(
            override val requirements: List<Requirement>,
            override val info: PurchaseInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.RequirementsDenied, StateWithTransaction {
            override fun toString(): String {
                return "RequirementsDenied"
            }
        }

        class SelectInstallment(
            override val options: List<InstallmentOption>,
            override val info: TransactionInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.SelectInstallment, StateWithTransaction {
            override fun toString(): String {
                return "SelectInstallment"
            }
        }

        /**
         * The option chosen by the user; mutate sends it to the transaction. Its toString shows
         * the card type and the installment count.
         */
        class SelectingInstallment(
            override val option: InstallmentOption,
            override val info: TransactionInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.SelectingInstallment, StateWithTransaction {
            override fun toString(): String {
                return "SelectingInstallment[${option.cardType}, ${option.installments}]"
            }
        }

        class ConnectReader(
            override val info: TransactionInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.ConnectReader, StateWithTransaction {
            override fun toString(): String {
                return "ConnectReader"
            }
        }

        /**
         * The tag of the reader picked automatically from the offered list; it is shown in
         * toString.
         */
        class ReservingReader(
            override val tag: String,
            override val info: TransactionInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.ReservingReader, StateWithTransaction {
            override fun toString(): String {
                return "ReservingReader[$tag]"
            }
        }

        class WaitingForReader(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.WaitingForReader, StateWithTransaction {
            override fun toString(): String {
                return "WaitingForReader"
            }
        }

        class ConnectingToReader(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.ConnectingToReader, StateWithTransaction {
            override fun toString(): String {
                return "ConnectingToReader"
            }
        }

        class ReaderIsSwitchedOff(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.ReaderIsSwitchedOff, StateWithTransaction {
            override fun toString(): String {
                return "ReaderIsSwitchedOff"
            }
        }

        class WakingUpReader(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.WakingUpReader, StateWithTransaction {
            override fun toString(): String {
                return "WakingUpReader"
            }
        }

        class ReaderUpdating(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val progress: Int,
            override val transaction: Transaction
        ) : PaymentViewModel.State.ReaderUpdating, StateWithTransaction {
            override fun toString(): String {
                return "ReaderUpdating[$progress]"
            }
        }

        class UpdateFailed(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val error: UpdateReaderError,
            override val transaction: Transaction
        ) : PaymentViewModel.State.UpdateFailed, StateWithTransaction {
            override fun toString(): String {
                return "UpdateFailed[$error]"
            }
        }

        class ReaderRebooting(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.ReaderRebooting, StateWithTransaction {
            override fun toString(): String {
                return "ReaderRebooting"
            }
        }

        class WaitingForGratuity(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction,
            override val mode: GratuityRequestType
        ) : PaymentViewModel.State.WaitingForGratuity, StateWithTransaction {
            override fun toString(): String {
                return "WaitingForGratuity"
            }
        }

        class WrongGratuityValue(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction,
            override val mode: GratuityRequestType,
            override val error: GratuityValueError
        ) : PaymentViewModel.State.WrongGratuityValue, StateWithTransaction {
            override fun toString(): String {
                return "WrongGratuityValue"
            }
        }

        class StartingTransaction(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.StartingTransaction, StateWithTransaction {
            override fun toString(): String {
                return "StartingTransaction"
            }
        }

        class PresentCard(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.PresentCard, StateWithTransaction {
            override fun toString(): String {
                return "PresentCard"
            }
        }

        class CardPresented(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val cardEntryMode: CardEntryMode,
            override val transaction: Transaction
        ) : PaymentViewModel.State.CardPresented, StateWithTransaction {
            override fun toString(): String {
                return "CardPresented"
            }
        }

        /**
         * App names as strings; SelectingPaymentsApp refers to one of them by index.
         */
        class PaymentAppsList(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val cardEntryMode: CardEntryMode,
            override val apps: List<String>,
            override val transaction: Transaction
        ) : PaymentViewModel.State.PaymentAppsList, StateWithTransaction {
            override fun toString(): String {
                return "PaymentAppsList"
            }
        }

        /**
         * appIndex is the position taken from the SelectApp intent; it is not checked against the
         * list size here.
         */
        class SelectingPaymentsApp(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val cardEntryMode: CardEntryMode,
            override val appIndex: Int,
            override val transaction: Transaction
        ) : PaymentViewModel.State.SelectingPaymentsApp, StateWithTransaction {
            override fun toString(): String {
                return "SelectingPaymentsApp"
            }
        }

        class PinEntrance(
            override val canSkipPinEntrance: Boolean,
            override val digits: Int,
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.PinEntrance, StateWithTransaction {
            override fun toString(): String {
                return "PinEntrance"
            }
        }

        class WrongPinEntered(
            override val canSkipPinEntrance: Boolean,
            override val lastAttempt: Boolean,
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.WrongPinEntered, StateWithTransaction {
            override fun toString(): String {
                return "WrongPinEntered"
            }
        }

        class Authorizing(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.Authorizing, StateWithTransaction {
            override fun toString(): String {
                return "Authorizing"
            }
        }

        class RequireSignature(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val cardInfo: CardInfo,
            override val merchantInfo: MerchantInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.RequireSignature, StateWithTransaction {
            override fun toString(): String {
                return "RequireSignature"
            }
        }

        /**
         * Implements the public RequireSignature interface, so the view still sees a signature
         * state while the upload is being sent. The signature field exists only for mutate. Since
         * this is not the concrete RequireSignature class, a repeated UploadSignature intent is
         * ignored.
         */
        class UploadSignature(
            val signature: Signature,
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val cardInfo: CardInfo,
            override val merchantInfo: MerchantInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.RequireSignature, StateWithTransaction {
            override fun toString(): String {
                return "UploadSignature"
            }
        }

        class UploadingSignature(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.UploadingSignature, StateWithTransaction {
            override fun toString(): String {
                return "UploadingSignature"
            }
        }

        class WaitingCardRemoval(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val transaction: Transaction
        ) : PaymentViewModel.State.WaitingCardRemoval, StateWithTransaction {
            override fun toString(): String {
                return "WaitingCardRemoval"
            }
        }

        /**
         * Keeps the result payload but not the transaction. Leaving the transaction-bearing states
         * this way ends observation of the transaction.
         */
        class Completed(
            override val info: TransactionInfo,
            override val cardReaderInfo: SelectedReaderInfo,
            override val result: Transaction.ResultPayload
        ) : PaymentViewModel.State.Completed {
            override fun toString(): String {
                return "Completed"
            }
        }

        /**
         * Only the failure reason remains. Like Completed, this state ignores Cancel and all
         * further transaction updates.
         */
        class Failed(
            override val reason: TransactionFailureReason
        ) : PaymentViewModel.State.Failed {
            override fun toString(): String {
                return "Failed"
            }
        }

        /**
         * Still holds the transaction. Later updates are therefore reduced, and a Failed or
         * Completed update from the transaction moves the view out of this state. A second Cancel
         * builds a new Canceling, but mutate sends Cancel only on the first entry.
         */
        class Canceling(
            override val transaction: Transaction
        ) : PaymentViewModel.State.Canceling, StateWithTransaction {
            override fun toString(): String {
                return "Canceling"
            }
        }
    }
}
