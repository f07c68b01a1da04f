/*
 * Keeps the running transactions and a bounded list of finished ones as a single state driven by a
 * reducer. Each action passes through reduce inside a state update. Scheduling builds a
 * PurchaseInfo from the amount and the feature bits, then creates and starts a transaction through
 * the injected factory. A finish moves the transaction from the active list to the finished list.
 * mutate compares the old and new active lists by id to attach or detach one shared observer,
 * which feeds Completed or Failed states back in as TransactionFinished actions.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.TransactionsManager.Action
import com.zalsavel.payments.android.payment.TransactionsManager.State.Empty
import com.zalsavel.payments.android.payment.TransactionsManager.State.HasTransaction
import com.zalsavel.payments.android.readers.core.ReaderStateManager
import java.util.UUID
import kotlin.math.max

/**
 * Implementation of [TransactionsManager].
 */
class TransactionsManagerImpl @JvmOverloads constructor(
    private val stateManagers: List<ReaderStateManager>,
    private val eventsLoop: EventsLoop,
    private val transactionFactory: (id: UUID, reference: TransactionReference) -> Transaction,
    private val maxFinishedTransactions: Int = 1
) : TransactionsManager {

    private val _state = MutableState.create<TransactionsManager.State>(Empty.INSTANCE, ::mutate)
    override fun getState(): com.zalsavel.android.commons.state.State<TransactionsManager.State> = _state

    override fun getStateManagers(): List<ReaderStateManager> = stateManagers

    /**
     * Runs on the events loop passed to addObserver in mutate; only terminal states become an
     * action, and every other state is ignored.
     */
    private val transactionStateObserver = object : StateObserver<Transaction.State> {
        override fun onNext(value: Transaction.State) {
            when (value) {
                is Transaction.State.Completed -> action(Action.TransactionFinished(value.info.id))
                is Transaction.State.Failed -> action(Action.TransactionFinished(value.info.id))
                else -> {}
            }
        }
    }

    override fun action(action: TransactionsManager.Action) {
        // The new state is computed from the current one inside update, and the transition is
        // logged before it is returned.
        _state.update { state ->
            reduce(state, action).also { newState ->
                TransactionsManagerKt.getTransactionsManager(Log).d("State $state -> $newState. Action: $action")
            }
        }
    }

    internal fun reduce(
        state: TransactionsManager.State,
        action: TransactionsManager.Action
    ): TransactionsManager.State {
        return when (state) {
            is Empty -> reduce(state, action)
            is HasTransaction -> reduce(state, action)
        }
    }

    /**
     * From Empty only scheduling is valid; any other action, such as a stray TransactionFinished,
     * throws InvalidActionError.
     */
    private fun reduce(empty: Empty, action: TransactionsManager.Action): TransactionsManager.State =
        when (action) {
            is Action.ScheduleTransaction -> {
                val newTransaction = createAndStartTransaction(
                    action.amount,
                    action.reference,
                    action.features,
                )
                HasTransaction(listOf(newTransaction), emptyList())
            }
            else -> throw InvalidActionError(empty, action)
        }

    private fun reduce(
        transaction: HasTransaction,
        action: TransactionsManager.Action
    ): TransactionsManager.State {
        return when (action) {
            is Action.ScheduleTransaction -> {
                val newTransaction = createAndStartTransaction(
                    action.amount,
                    action.reference,
                    action.features,
                )
                HasTransaction(transaction.active + newTransaction, transaction.finished)
            }
            is Action.TransactionFinished -> {
                // An id missing from the active list, for instance a second finish for the same
                // id, leaves the state exactly as it was.
                val finishedTransaction = transaction.active.find { t -> t.id == action.id }
                finishedTransaction?.let { t ->
                    t.state.removeObserver(transactionStateObserver)
                    HasTransaction(
                        transaction.active - t,
                        transaction.finished.addAndTakeLast(t, maxFinishedTransactions)
                    )
                } ?: run {
                    transaction
                }
            }
        }
    }

    private fun List<Transaction>.addAndTakeLast(transaction: Transaction, n: Int): List<Transaction> {
        // Keeps at most n items by dropping the oldest before appending. With 3 items and n = 2,
        // it drops max(0, 3 - 2 + 1) = 2 and keeps the last one plus the new one. With n of 0 or
        // less, the result still holds the new item.
        return asSequence().drop(max(0, size - n + 1)).plus(transaction).toList()
    }

    private fun createAndStartTransaction(
        amount: Long,
        reference: TransactionReference,
        features: Long
    ): Transaction {
        // Each feature is one bit: 0x1 requests gratuity, 0x100 mandatory online PIN, 0x10000
        // reversal and 0x100000000 offline PIN. For example, features 0x10001 gives gratuity
        // requested and reversal allowed, with no PIN flags.
        val gratuity = if ((features and 0x1L) == 0x1L) {
            GratuityInfo.Requested.INSTANCE
        } else {
            GratuityInfo.NotRequested.INSTANCE
        }
        val emvMandatoryOnlinePin = (features and 0x100L) == 0x100L
        val emvOfflinePin = (features and 0x100000000L) == 0x100000000L
        val allowReversal = (features and 0x10000L) == 0x10000L
        val info = PurchaseInfo.Companion.create(
            UUID.randomUUID(),
            amount,
            reference,
            gratuity,
            emvOfflinePin,
            emvMandatoryOnlinePin,
            allowReversal,
        )
        // The factory receives info.id, the same id that TransactionFinished is later matched
        // against. Start is sent before the transaction is placed into the state.
        val transaction = transactionFactory(info.id, reference).also { t ->
            t.action(Transaction.Action.Start(info))
        }
        return transaction
    }

    internal fun mutate(oldState: TransactionsManager.State, newState: TransactionsManager.State) {
        // Empty is treated as an empty active list, so leaving it goes through the same id
        // comparison as any other transition.
        val activeA = when (oldState) {
            is Empty -> emptyList()
            is HasTransaction -> oldState.active
        }
        val activeB = when (newState) {
            is Empty -> emptyList()
            is HasTransaction -> newState.active
        }
        // stop observing transactions that are no longer active
        activeA.asSequence().filterNot { a ->
            activeB.any { a.id == it.id }
        }.forEach { toDrop ->
            toDrop.state.removeObserver(transactionStateObserver)
        }
        // Only transactions that are new to the active list get the observer, so a transaction
        // kept across transitions is never registered twice.
        activeB.asSequence().filterNot { a ->
            // remove transactions that exist in activeA
            activeA.any { a.id == it.id }
        }.forEach { toObserve ->
            toObserve.state.addObserver(transactionStateObserver, eventsLoop)
        }
    }

    /**
     * The message names the rejected action and the state's simple class name, for example Empty.
     */
    private class InvalidActionError(
        state: TransactionsManager.State,
        action: TransactionsManager.Action
    ) :
        AssertionError("Invalid action $action in state ${state.javaClass.simpleName}")
}
