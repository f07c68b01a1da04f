/*
 * Keeps the list of active and recently finished refunds as reduced state, and fetches card
 * payments for refunding from the backend. Every change goes through action, which runs reduce
 * inside state.update and logs the transition. Scheduling creates and starts a Refund through
 * refundFactory, and refundObserver turns each refund's Completed or Failed state back into a
 * RefundFinished action. Card payment retrieval first resolves the user's currency from the auth
 * user config. It then requests the card payment and hands checkRefundable to the response
 * callback.
 */
package com.zalsavel.payments.android.payment.refunds

import com.zalsavel.android.auth.ZalsaVelAuth
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.payment.TransactionsManager
import com.zalsavel.payments.android.payment.network.CardPaymentPayloadParser
import com.zalsavel.payments.android.readers.core.Translations

import java.net.URLEncoder
import java.util.Currency
import java.util.UUID

// Number of finished refunds kept in the state
private const val ARCHIVE_SIZE = 1

internal class RefundsManagerImpl @JvmOverloads constructor(
        private val auth: ZalsaVelAuth,
        private val network: Network,
        private val translations: Translations,
        private val refundFactory: (RefundInfo) -> Refund,
        private val eventsLoop: EventsLoop = TransactionsManager.Companion.getEventsLoop()) : RefundsManager {

    /**
     * Starts as Empty; after the first scheduled refund it stays HasRefunds, because no reduction
     * of HasRefunds returns Empty.
     */
    private val state = MutableState.create<RefundsManager.State>(RefundsManager.State.Empty.INSTANCE)

    override fun getState(): com.zalsavel.android.commons.state.State<RefundsManager.State> = state

    /**
     * Completed and Failed both end in RefundFinished; any other refund state is ignored here.
     */
    private val refundObserver = object : StateObserver<Refund.State> {
        override fun onNext(o: Refund.State) {
            when (o) {
                is Refund.State.Completed -> action(RefundsManager.Action.Internal.RefundFinished(o.refundInfo.id))
                is Refund.State.Failed -> action(RefundsManager.Action.Internal.RefundFinished(o.refundInfo.id))
            }
        }
    }

    override fun retrieveCardPayment(apiReference: String,
                                     callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) {
        // Every outcome below, including the early failures, is reported through this wrapper
        // rather than the raw callback.
        val hopCallback = CallbackWrapper(eventsLoop, callback)

        // An empty reference is rejected locally as NotFound, with no network call.
        if (apiReference.isEmpty()) {
            hopCallback.onFailure(RetrieveCardPaymentFailureReason.NotFound(translations))
            return
        }

        // A failed config lookup and a currency that cannot be resolved are both reported as
        // NotAuthorized.
        auth.getUserConfigAsync { result ->
            result.onSuccess { userConfig ->
                toCurrency(userConfig)?.let {
                    doRetrieve(apiReference, it, hopCallback)
                } ?: hopCallback.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
            }
                    .onFailure { hopCallback.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations)) }
        }
    }

    override fun action(action: RefundsManager.Action) {
        state.update { previousState ->
            val newState = reduce(previousState, action)
            RefundsManagerKt.getRefundsManager(Log).d("State $previousState -> $newState. Action: $action")
            newState
        }
    }

    /**
     * Dispatches on the state's concrete type to the matching extension reduce; action stores the
     * result as the new state.
     */
    internal tailrec fun reduce(state: RefundsManager.State, action: RefundsManager.Action): RefundsManager.State {
        return when (state) {
            is RefundsManager.State.Empty -> state.reduce(action)
            is RefundsManager.State.HasRefunds -> state.reduce(action)
        }
    }

    private tailrec fun RefundsManager.State.Empty.reduce(action: RefundsManager.Action): RefundsManager.State {
        return when (action) {
            is RefundsManager.Action.ScheduleRefund -> {
                // The reducer has a side effect here: the refund is created and started, so the
                // first ScheduleRefund both changes state and begins the refund.
                val refunds = listOf(createAndStartRefund(action))
                RefundsManager.State.HasRefunds(refunds, emptyList())
            }
            is RefundsManager.Action.Internal.RefundFinished -> this
        }
    }

    private tailrec fun RefundsManager.State.HasRefunds.reduce(action: RefundsManager.Action): RefundsManager.State {
        return when (action) {
            is RefundsManager.Action.ScheduleRefund -> {
                // If the id is already among the active or archived refunds, ScheduleRefund is a
                // no-op and no second refund starts. Once an id falls out of the archive, it can
                // be scheduled again.
                if (active.none { it.id == action.refundInfo.id } && finished.none { it.id == action.refundInfo.id }) {
                    RefundsManager.State.HasRefunds(active + createAndStartRefund(action), finished)
                } else {
                    this
                }
            }
            is RefundsManager.Action.Internal.RefundFinished -> onRefundFinished(action.id)
        }
    }

    private fun RefundsManager.State.HasRefunds.onRefundFinished(id: UUID): RefundsManager.State {
        // Unknown ids, such as a second RefundFinished for the same refund, leave the state
        // unchanged.
        val refund = active.firstOrNull { it.id == id } ?: return this
        refund.state.removeObserver(refundObserver)

        // Keeps the newest ARCHIVE_SIZE - 1 finished refunds and appends this one, so the archive
        // never exceeds ARCHIVE_SIZE. With ARCHIVE_SIZE = 1 and one archived refund, drop(max(0, 1
        // - 1 + 1)) = drop(1) removes it, and only the new refund remains.
        val finished = finished.asSequence().drop(Math.max(0, finished.size - ARCHIVE_SIZE + 1)).plus(refund).toList()
        return RefundsManager.State.HasRefunds(active - refund, finished)
    }

    private fun doRetrieve(apiReference: String, currency: Currency,
                           callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) {
        val params = mapOf(
                "apiReference" to apiReference
        )

        val transformer = CardPaymentPayloadParser(
                currency,
                apiReference
        )

        RefundsManagerKt.getRefundsManager(Log).d("App -> Backend [RetrieveCardPayment:$apiReference]")

        // The response callback receives a parser built from the currency and the reference, plus
        // checkRefundable as a function reference.
        network.sun(Scope.Refund).request("resources/payment/card", params,
                RetrieveCardPaymentResponseCallback(
                        apiReference,
                        translations,
                        callback,
                        transformer,
                        ::checkRefundable
                ))
    }

    internal fun checkRefundable(cardPaymentPayload: CardPaymentPayload,
                                 callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) {

        // The card payment UUID is URL-encoded as UTF-8 before it is appended to the path.
        val endpoint = "resources/payment/card/refundable/" +
                URLEncoder.encode(cardPaymentPayload.cardPaymentUUID, Charsets.UTF_8.name())

        RefundsManagerKt.getRefundsManager(Log).d("App -> Backend [CheckRefundable:${cardPaymentPayload.cardPaymentUUID}]")

        network.sun(Scope.Refund).request(
                endpoint,
                emptyMap(),
                CheckRefundableResponseCallback(
                        cardPaymentPayload,
                        translations,
                        callback
                )
        )
    }

    private fun toCurrency(userConfig: UserConfig): Currency? {
        return try {
            // Currency.getInstance throws IllegalArgumentException for a name that is not a
            // supported ISO 4217 code; that case is logged and returned as null.
            Currency.getInstance(userConfig.userInfo.currency.name)
        } catch (t: IllegalArgumentException) {
            RefundsManagerKt.getRefundsManager(Log).e("Can't get currency from name '${userConfig.userInfo.currency}'", t)
            null
        }
    }

    private fun createAndStartRefund(refund: RefundsManager.Action.ScheduleRefund) =
            refundFactory(refund.refundInfo).apply {
                // The observer is attached before Start, so any state change triggered by starting
                // reaches refundObserver.
                this.state.addObserver(refundObserver)
                action(Refund.Action.Start.INSTANCE)
            }

}
