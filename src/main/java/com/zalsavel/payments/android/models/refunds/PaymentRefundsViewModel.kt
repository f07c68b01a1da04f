/*
 * Runs one refund, chosen by the id in its RefundInfo, through a sealed State machine driven by
 * ViewIntent values. Callers send Start, Confirm, Cancel and Stop to intent, which folds each one
 * into the shared MutableState through reduce and logs the change. The mutate callback reacts to
 * each old/new pair. It observes the refunds manager while the refund is being looked for and
 * observes the Refund itself once found, and it asks the manager to schedule the refund when the
 * refund does not exist. Those observers turn SDK events into Internal intents that go back
 * through intent, so UI and SDK transitions share one reduce path.
 */
package com.zalsavel.payments.android.models.refunds

import android.app.Activity
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.models.ViewModel
import com.zalsavel.payments.android.payment.refunds.Refund
import com.zalsavel.payments.android.payment.refunds.RefundFailureReason
import com.zalsavel.payments.android.payment.refunds.RefundInfo
import com.zalsavel.payments.android.payment.refunds.RefundPayload
import com.zalsavel.payments.android.payment.refunds.RefundsManager
import com.zalsavel.payments.android.sdk.ZalsaVelSDK

/**
 * Describes refund logic state machine.
 *
 * Start from [State.Initial] state:
 * [ViewIntent.Start] moves to [State.Loading], during which ViewModel asks [refundsManager] to look after refund.
 *
 * Once [refundsManager] reports the refund and it waits for confirmation we transit to the [State.WaitingConfirmation] state.
 * During [State.WaitingConfirmation] user should either cancel refund or confirm refund.
 *
 * During [State.Refunding] state the refund is being executed so we transit to the
 * either [State.Failed] state in case of failure or [State.Completed] state in case of success.
 *
 * [ViewIntent.Stop] moves any state back to [State.Initial].
 */
class PaymentRefundsViewModel(private val refundsManager: RefundsManager = ZalsaVelSDK.INSTANCE.refundsManager) :
    ViewModel<PaymentRefundsViewModel.State, PaymentRefundsViewModel.ViewIntent> {

    /**
     * Assigned once in init; within this class every change goes through intent, so each
     * transition is reduced and logged the same way.
     */
    override val state: MutableState<PaymentRefundsViewModel.State>

    override fun intent(intent: PaymentRefundsViewModel.ViewIntent) {
        // The reducer runs inside update and receives the current state, so the next state is
        // derived from it and not from a value read earlier.
        state.update { oldState ->
            val newState = reduce(oldState, intent)
            // Logs only state names from toString, e.g. "State: Initial ->
            // ConnectingToRefundsManager. Action: Start[id]"; Start is the only intent whose text
            // includes the refund id.
            PaymentRefundsViewModelKt.getPaymentRefundsViewModel(Log).d("State: $oldState -> $newState. Action: ${intent}")
            newState
        }
    }

    /**
     * Initializes state machine.
     */
    init {
        // The machine starts in Initial, and mutate is passed to MutableState.create with it, so
        // subscriptions and scheduling follow from state transitions rather than from intents.
        state = MutableState.create(State.Initial, this::mutate)
    }

    /**
     * Calculates next state and side effects.
     */
    internal fun reduce(state: State, intent: ViewIntent): State {
        // Each branch smart-casts intent, so the call resolves to the matching private overload
        // instead of recursing; because ViewIntent is sealed, a new subtype will not compile until
        // it gets a branch here.
        return when (intent) {
            is ViewIntent.Start -> {
                reduce(state, intent)
            }
            is ViewIntent.Stop -> {
                reduce(state, intent)
            }
            is ViewIntent.Cancel -> {
                reduce(state, intent)
            }
            is ViewIntent.Confirm -> {
                reduce(state, intent)
            }
            is ViewIntent.Internal.Completed -> {
                reduce(state, intent)
            }
            is ViewIntent.Internal.Failed -> {
                reduce(state, intent)
            }
            is ViewIntent.Internal.EmptyRefunds -> {
                reduce(state, intent)
            }
            is ViewIntent.Internal.HasRefunds -> {
                reduce(state, intent)
            }
            is ViewIntent.Internal.WaitingConfirmation -> {
                reduce(state, intent)
            }
            is ViewIntent.Internal.Refunding -> {
                reduce(state, intent)
            }
        }
    }

    /**
     * Start only acts from Initial; a second Start while a refund is loading or running is
     * ignored, so Stop must come first.
     */
    private fun reduce(state: State, intent: ViewIntent.Start): State {
        return when (state) {
            State.Initial -> {
                State.Loading.ConnectingToRefundsManager(intent.refundInfo)
            }
            else -> {
                state
            }
        }
    }

    /**
     * Cancel only forwards the action to the Refund and keeps the state; leaving
     * WaitingConfirmation happens later, when refundsObserver reports the Refund's next state.
     */
    private fun reduce(state: State, intent: ViewIntent.Cancel): State {
        return when (state) {
            is State.WaitingConfirmation -> {
                state.refund.action(Refund.Action.Cancel.INSTANCE)
                state
            }
            else -> {
                state
            }
        }
    }

    /**
     * Stop resets from any state; mutate then sees the Refund or the manager disappear and removes
     * the matching observer.
     */
    private fun reduce(state: State, intent: ViewIntent.Stop): State {
        return State.Initial
    }

    private fun reduce(state: State, intent: ViewIntent.Confirm): State {
        return when (state) {
            is State.WaitingConfirmation -> {
                // As with Cancel, the state stays WaitingConfirmation until the Refund reports;
                // host and toolbarColor are only passed on in the action.
                state.refund.action(Refund.Action.Confirm(intent.host, intent.toolbarColor))
                state
            }
            else -> {
                state
            }
        }
    }

    /**
     * An empty manager while connecting means the refund does not exist yet; entering
     * SchedulingRefund makes mutate send ScheduleRefund.
     */
    private fun reduce(state: State, intent: ViewIntent.Internal.EmptyRefunds): State {
        return when (state) {
            is State.Loading.ConnectingToRefundsManager -> {
                State.Loading.SchedulingRefund(state.refundInfo)
            }
            else -> {
                state
            }
        }
    }

    private fun reduce(state: State, intent: ViewIntent.Internal.HasRefunds): State {
        return when (state) {
            is State.Loading.SchedulingRefund -> {
                // In SchedulingRefund, a list without the id means the scheduled refund has not
                // appeared yet, so the state is kept until a later manager update.
                val refund = intent.refunds.find { it.id == state.refundInfo.id }
                if (refund != null) {
                    State.Loading.ConnectingToRefund(state.refundInfo, refund)
                } else {
                    state
                }
            }
            is State.Loading.ConnectingToRefundsManager -> {
                val refund = intent.refunds.find { it.id == state.refundInfo.id }
                if (refund != null) {
                    State.Loading.ConnectingToRefund(state.refundInfo, refund)
                } else {
                    // Right after Start, a list holding only other ids means this refund must be
                    // created, so it goes to SchedulingRefund like the empty case.
                    State.Loading.SchedulingRefund(state.refundInfo)
                }
            }
            else -> {
                state
            }
        }
    }

    private fun reduce(
        state: State,
        intent: ViewIntent.Internal.WaitingConfirmation
    ): State {
        // Only states already holding a Refund can enter WaitingConfirmation; the Refund object is
        // carried over while RefundInfo is replaced by the intent's, so a return from Refunding is
        // handled too.
        return when (state) {
            is State.Loading.ConnectingToRefund -> State.WaitingConfirmation(
                intent.refundInfo,
                state.refund
            )
            is State.Refunding -> State.WaitingConfirmation(intent.refundInfo, state.refund)
            is State.WaitingConfirmation -> State.WaitingConfirmation(
                intent.refundInfo,
                state.refund
            )
            else -> {
                state
            }
        }
    }

    /**
     * Same rule as WaitingConfirmation: the Refund is carried over, and a repeated Refunding
     * report rebuilds the state with the newer RefundInfo.
     */
    private fun reduce(state: State, intent: ViewIntent.Internal.Refunding): State {
        return when (state) {
            is State.Loading.ConnectingToRefund -> State.Refunding(intent.refundInfo, state.refund)
            is State.Refunding -> State.Refunding(intent.refundInfo, state.refund)
            is State.WaitingConfirmation -> State.Refunding(intent.refundInfo, state.refund)
            else -> {
                state
            }
        }
    }

    /**
     * From a Loading step the intent's RefundInfo is used, while from Refunding or
     * WaitingConfirmation the state's own RefundInfo is kept; Initial, Failed and Completed ignore
     * the report.
     */
    private fun reduce(state: State, intent: ViewIntent.Internal.Completed): State {
        return when (state) {
            is State.Loading -> State.Completed(intent.refundInfo, intent.payload)
            is State.Refunding -> State.Completed(state.refundInfo, intent.payload)
            is State.WaitingConfirmation -> State.Completed(state.refundInfo, intent.payload)
            else -> {
                state
            }
        }
    }

    /**
     * Every accepted case takes the intent's RefundInfo; Failed and Completed ignore every intent
     * except Stop, which returns to Initial.
     */
    private fun reduce(state: State, intent: ViewIntent.Internal.Failed): State {
        return when (state) {
            is State.Loading -> State.Failed(intent.refundInfo, intent.reason)
            is State.Refunding -> State.Failed(intent.refundInfo, intent.reason)
            is State.WaitingConfirmation -> State.Failed(intent.refundInfo, intent.reason)
            else -> {
                state
            }
        }
    }

    /**
     * Registers callbacks during state change.
     */
    internal fun mutate(oldState: State, newState: State) {
        // Observers are toggled only on the edge where a Refund appears or disappears, so moving
        // between ConnectingToRefund, WaitingConfirmation and Refunding keeps one subscription
        // without adding a duplicate.
        val oldRefund = oldState.getRefundOrNull()
        val newRefund = newState.getRefundOrNull()

        if (oldRefund == null && newRefund != null) {
            newRefund.state.addObserver(refundsObserver)
        }

        if (oldRefund != null && newRefund == null) {
            oldRefund.state.removeObserver(refundsObserver)
        }

        val oldRefundsManager = oldState.getRefundsManagerOrNull()
        val newRefundsManager = newState.getRefundsManagerOrNull()

        // Example: Start gives ConnectingToRefundsManager and subscribes. EmptyRefunds leads to
        // SchedulingRefund, and the subscription stays because both states return the manager.
        // HasRefunds with the id leads to ConnectingToRefund, which drops the subscription while
        // the Refund observer is added in the same call.
        if (oldRefundsManager == null && newRefundsManager != null) {
            newRefundsManager.state.addObserver(refundsManagerObserver)
        }

        if (oldRefundsManager != null && newRefundsManager == null) {
            oldRefundsManager.state.removeObserver(refundsManagerObserver)
        }

        // Sent only on entry into SchedulingRefund, so later HasRefunds updates without the id do
        // not schedule the refund again.
        if (oldState !is State.Loading.SchedulingRefund && newState is State.Loading.SchedulingRefund) {
            refundsManager.action(RefundsManager.Action.ScheduleRefund(newState.refundInfo))
        }
    }

    /**
     * Only the three states that carry a Refund return one, and this alone decides when
     * refundsObserver is attached.
     */
    private fun State.getRefundOrNull(): Refund? {
        return when (this) {
            is State.Loading.ConnectingToRefund -> {
                refund
            }
            is State.WaitingConfirmation -> {
                refund
            }
            is State.Refunding -> {
                refund
            }
            else -> {
                null
            }
        }
    }

    /**
     * Returns the injected manager, not a value held by the state, for the two states still
     * looking for the refund; every other state yields null.
     */
    private fun State.getRefundsManagerOrNull(): RefundsManager? {
        return when (this) {
            is State.Loading.ConnectingToRefundsManager -> {
                refundsManager
            }
            is State.Loading.SchedulingRefund -> {
                refundsManager
            }
            else -> {
                null
            }
        }
    }

    /**
     * Maps each Refund.State to an Internal intent sent back through intent; Verifying and
     * Refunding both become Internal.Refunding, so the machine has no separate verifying state.
     */
    private val refundsObserver = object : StateObserver<Refund.State> {
        override fun onNext(state: Refund.State) {
            when (state) {
                is Refund.State.WaitingConfirmation -> {
                    intent(ViewIntent.Internal.WaitingConfirmation(state.refundInfo))
                }
                is Refund.State.Verifying -> {
                    intent(ViewIntent.Internal.Refunding(state.refundInfo))
                }
                is Refund.State.Refunding -> {
                    intent(ViewIntent.Internal.Refunding(state.refundInfo))
                }
                is Refund.State.Failed -> {
                    intent(ViewIntent.Internal.Failed(state.refundInfo, state.reason))
                }
                is Refund.State.Completed -> {
                    intent(ViewIntent.Internal.Completed(state.refundInfo, state.payload))
                }
            }
        }
    }

    private val refundsManagerObserver = object : StateObserver<RefundsManager.State> {
        override fun onNext(state: RefundsManager.State) {
            when (state) {
                is RefundsManager.State.Empty -> {
                    intent(ViewIntent.Internal.EmptyRefunds)
                }
                is RefundsManager.State.HasRefunds -> {
                    // Active and finished refunds are joined, so a refund that has already
                    // finished still matches by id instead of causing ScheduleRefund.
                    intent(ViewIntent.Internal.HasRefunds(state.active + state.finished))
                }
            }
        }
    }

    /**
     * Only ConnectingToRefund, WaitingConfirmation and Refunding hold the Refund, as an internal
     * property, and toString gives just the state name.
     */
    sealed class State {
        object Initial : State() {
            override fun toString(): String {
                return "Initial"
            }
        }

        sealed class Loading : State() {
            class ConnectingToRefundsManager(val refundInfo: RefundInfo) : Loading() {
                override fun toString(): String {
                    return "ConnectingToRefundsManager"
                }
            }

            class SchedulingRefund(val refundInfo: RefundInfo) : Loading() {
                override fun toString(): String {
                    return "SchedulingRefund"
                }
            }

            class ConnectingToRefund(val refundInfo: RefundInfo, internal val refund: Refund) :
                Loading() {
                override fun toString(): String {
                    return "ConnectingToRefund"
                }
            }
        }

        class WaitingConfirmation(val refundInfo: RefundInfo, internal val refund: Refund) :
            State() {
            override fun toString(): String {
                return "WaitingConfirmation"
            }
        }

        class Refunding(val refundInfo: RefundInfo, internal val refund: Refund) : State() {
            override fun toString(): String {
                return "Refunding"
            }
        }

        class Failed(val refundInfo: RefundInfo, val reason: RefundFailureReason) : State() {
            override fun toString(): String {
                return "Failed"
            }
        }

        class Completed(val refundInfo: RefundInfo, val payload: RefundPayload) : State() {
            override fun toString(): String {
                return "Completed"
            }
        }
    }

    /**
     * Start, Stop, Cancel and Confirm come from callers, while this class's two observers send the
     * Internal subtypes to carry SDK reports.
     */
    sealed class ViewIntent {
        class Start(val refundInfo: RefundInfo) : ViewIntent() {
            override fun toString(): String {
                return "Start[${refundInfo.id}]"
            }
        }

        object Stop : ViewIntent() {
            override fun toString(): String {
                return "Stop"
            }
        }

        object Cancel : ViewIntent() {
            override fun toString(): String {
                return "Cancel"
            }
        }

        class Confirm @JvmOverloads constructor(val host: Activity, val toolbarColor: Int? = null) : ViewIntent() {
            override fun toString(): String {
                return "Confirm"
            }
        }

        sealed class Internal : ViewIntent() {
            object EmptyRefunds : Internal() {
                override fun toString(): String {
                    return "EmptyRefunds"
                }
            }

            class HasRefunds(val refunds: List<Refund>) : Internal() {
                override fun toString(): String {
                    return "HasRefunds"
                }
            }

            class WaitingConfirmation(val refundInfo: RefundInfo) : Internal() {
                override fun toString(): String {
                    return "WaitingConfirmation"
                }
            }

            class Refunding(val refundInfo: RefundInfo) : Internal() {
                override fun toString(): String {
                    return "Refunding"
                }
            }

            class Completed(val refundInfo: RefundInfo, val payload: RefundPayload) : Internal() {
                override fun toString(): String {
                    return "Completed"
                }
            }

            class Failed(val refundInfo: RefundInfo, val reason: RefundFailureReason) : Internal() {
                override fun toString(): String {
                    return "Failed"
                }
            }
        }
    }
}
