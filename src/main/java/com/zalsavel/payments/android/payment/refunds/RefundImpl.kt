/*
 * Runs one refund as a state machine: Initial, WaitingConfirmation, Verifying, Refunding, then
 * Completed or Failed. action passes each Refund.Action to reduce, which picks the next state from
 * the current one. MutableState gives mutate the old and new state so side effects run on
 * transitions. Entering Verifying launches the verify activity from the stored Confirm. Entering
 * Refunding sends the refund request, and its answer comes back through eventsLoop as an Internal
 * action.
 */
package com.zalsavel.payments.android.payment.refunds

import android.content.Intent
import com.zalsavel.android.auth.ZalsaVelAuth
import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.PlatformInfo
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.LocationInfo
import com.zalsavel.payments.android.payment.TransactionsManager
import com.zalsavel.payments.android.payment.network.RefundErrorPayloadParser
import com.zalsavel.payments.android.payment.network.RefundPayloadParser
import com.zalsavel.payments.android.payment.network.RefundRequest
import com.zalsavel.payments.android.readers.core.Translations
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

/**
 * One refund: Start waits for the merchant's confirmation, Confirm has the merchant verify again
 * in activityClass (a RefundVerifyActivity), and a verified refund is sent to the card-payment
 * back-end ("refund"), whose answer completes or fails it.
 */
internal class RefundImpl @JvmOverloads constructor(
    private val activityClass: Class<out RefundVerifyActivity>,
    private val auth: ZalsaVelAuth,
    private val network: Network,
    private val translations: Translations,
    private val refundInfo: RefundInfo,
    private val appInfo: AppInfo,
    private val platformInfo: PlatformInfo,
    private val locationInfo: LocationInfo,
    private val eventsLoop: EventsLoop = TransactionsManager.Companion.getEventsLoop()
) : Refund {

    private val logger: Log = RefundKt.getRefund(Log)

    /**
     * mutate only sees states, so the last Confirm action is kept here to give verify its host and
     * toolbar colour.
     */
    private var confirm: Refund.Action.Confirm? = null

    override fun getId(): UUID = refundInfo.id

    override fun getReference() = refundInfo.reference

    /**
     * Passing mutate as the transition listener is what ties the verify and refund side effects to
     * state changes.
     */
    private val state: MutableState<Refund.State> = MutableState.create(Refund.State.Initial.INSTANCE, ::mutate)

    override fun getState(): com.zalsavel.android.commons.state.State<Refund.State> = state

    override fun action(action: Refund.Action) {
        // Stored before the update so it is already set when mutate reacts to the
        // WaitingConfirmation to Verifying step.
        if (action is Refund.Action.Confirm) confirm = action
        state.update { previous ->
            reduce(previous, action).also { logger.d("State: $previous -> $it. Action: $action") }
        }
    }

    /**
     * Any state and action pair not listed leaves the state unchanged. So a repeated Start, or a
     * Cancel while Refunding, is ignored, and Completed and Failed have no way out. Example:
     * Cancel in WaitingConfirmation gives Failed with RefundFailureReason.Failed.
     */
    private fun reduce(state: Refund.State, action: Refund.Action): Refund.State = when {
        state is Refund.State.Initial && action is Refund.Action.Start -> Refund.State.WaitingConfirmation(refundInfo)
        state is Refund.State.WaitingConfirmation && action is Refund.Action.Confirm -> Refund.State.Verifying(refundInfo, auth)
        state is Refund.State.Verifying && action is Refund.Action.Internal.VerificationComplete -> Refund.State.Refunding(refundInfo)
        // A failed verification is reported as NotAuthorized, not as a generic failure.
        state is Refund.State.Verifying && action is Refund.Action.Internal.VerificationFailed ->
            Refund.State.Failed(refundInfo, RefundFailureReason.NotAuthorized(translations))
        (state is Refund.State.WaitingConfirmation || state is Refund.State.Verifying) && action is Refund.Action.Cancel ->
            Refund.State.Failed(refundInfo, RefundFailureReason.Failed(translations))
        // The back-end's parsed payload becomes part of the Completed state.
        state is Refund.State.Refunding && action is Refund.Action.Internal.Completed ->
            Refund.State.Completed(refundInfo, action.payload)
        state is Refund.State.Refunding && action is Refund.Action.Internal.Failed ->
            Refund.State.Failed(refundInfo, action.reason)
        else -> state
    }

    /**
     * Only two transitions cause side effects. All other changes, including into Completed or
     * Failed, only update the state.
     */
    private fun mutate(previous: Refund.State, next: Refund.State) {
        if (previous is Refund.State.WaitingConfirmation && next is Refund.State.Verifying) {
            // If no Confirm was stored, no activity starts and the refund stays in Verifying until
            // a Cancel or a verification action arrives.
            confirm?.let { verify(it) }
        }
        if (previous is Refund.State.Verifying && next is Refund.State.Refunding) {
            refund()
        }
    }

    private fun verify(confirm: Refund.Action.Confirm) {
        // The refund id goes along as an extra so the activity can match its result to this
        // refund.
        val intent = Intent(confirm.host, activityClass).putExtra("RefundVerifyActivity.REFUND_ID", refundInfo.id)
        // The toolbar colour extra is added only when the Confirm action carries one.
        confirm.toolbarColor?.let { intent.putExtra("RefundVerifyActivity.KEY_TOOL_BAR_COLOR", it) }
        confirm.host.startActivity(intent)
    }

    private fun refund() {
        // The body combines app, platform and last known location info with the payment UUID and
        // refundInfo.amount, the amount to refund.
        val body = RefundRequest.FACTORY.create(appInfo, platformInfo, locationInfo.lastKnown)
            .cardPaymentUuid(refundInfo.cardPayment.cardPaymentUUID)
            .amount(refundInfo.amount)
            .build()
        logger.d("App -> Backend [Refund:${refundInfo.cardPayment.cardPaymentUUID}]")
        network.planet(Scope.Refund).request("refund", body, object : NetworkClient.Callback {
            override fun onResponse(response: NetworkClient.Response) {
                // The result is worked out here, and state changes only through the post below.
                // That way action runs on eventsLoop, not on the network callback's thread.
                val result = try {
                    // Success and error bodies are both parsed as JSON. A missing body becomes "",
                    // and JSONObject rejects it with a JSONException, giving TechnicalError.
                    val json = JSONObject(response.body() ?: "")
                    if (response.isSuccessful) {
                        // The parser gets the original payment amount along with the JSON.
                        Refund.Action.Internal.Completed(RefundPayloadParser(refundInfo.cardPayment.amount).parse(json))
                    } else {
                        val error = RefundErrorPayloadParser().parse(json)
                        // The error body's RESULT code chooses the failure reason shown to the
                        // merchant.
                        Refund.Action.Internal.Failed(RefundsCallbackKt.toRefundFailureReason(error.result, translations))
                    }
                } catch (e: IOException) {
                    Refund.Action.Internal.Failed(RefundFailureReason.TechnicalError(translations))
                } catch (e: JSONException) {
                    Refund.Action.Internal.Failed(RefundFailureReason.TechnicalError(translations))
                }
                eventsLoop.post { action(result) }
            }

            override fun onFailure(e: IOException) {
                logger.e("Refund request failed", e)
                // A transport failure becomes NetworkError and is posted the same way as a parsed
                // answer.
                eventsLoop.post { action(Refund.Action.Internal.Failed(RefundFailureReason.NetworkError(translations))) }
            }
        })
    }
}
