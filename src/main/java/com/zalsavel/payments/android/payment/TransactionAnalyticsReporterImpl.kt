/*
 * Turns each change of a payment's `Transaction.State` into zero or more analytics events and
 * sends them through the injected `Analytics`. `report` gets the previous and the new state and
 * runs a fixed series of independent checks. Most checks fire when a state type is entered, and a
 * few fire on one specific old-to-new pair. Each match calls `dispatch`, which builds a
 * `JSONObject` from the purchase info plus whatever optional details that event carries, and then
 * wraps it in a `Gdp.Event`. The class keeps no state of its own, so the caller must pass every
 * transition, in order, for the events to make sense.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError
import org.json.JSONObject

/**
 * Implementation of [TransactionAnalyticsReporter] that sends analytics
 * events when the payment state is changed.
 */
internal class TransactionAnalyticsReporterImpl(
    private val analytics: Analytics
) : TransactionAnalyticsReporter {

    /**
     * The checks below are separate `if` blocks rather than a `when`, so one transition can emit
     * several events, in the order written here. Most guards pair `oldState !is X` with `newState
     * is X`, so moving from a state to another instance of the same type (for example PIN digit
     * updates) does not repeat the view event.
     */
    override fun report(
        oldState: Transaction.State,
        newState: Transaction.State
    ) {
        /* Viewed Payment Starting */
        if (oldState is Transaction.State.Initial && newState is Transaction.State.CheckingRequirements) {
            // Unlike the other view events, this one fires only on the exact step from `Initial`
            // to `CheckingRequirements`, and it carries no reader fields.
            dispatch(
                section = "Card",
                action = "ViewedPaymentStarting",
                info = newState.info
            )
        }

        /* Viewed Connecting Reader */
        if (oldState !is Transaction.State.WaitingReaderConnected &&
            newState is Transaction.State.WaitingReaderConnected
        ) {
            dispatch(
                section = "Background",
                action = "ViewedConnectingToReader",
                info = newState.info,
                readerInfo = newState.readerInfo
            )
        }

        /* Viewed Power on Reader */
        if (oldState !is Transaction.State.WaitingReaderTurnedOn &&
            newState is Transaction.State.WaitingReaderTurnedOn
        ) {
            dispatch(
                section = "Background",
                action = "ViewedPowerOnReader",
                info = newState.info,
                readerInfo = newState.readerInfo
            )
        }

        /* Viewed Connect Reader */
        if (oldState !is Transaction.State.NoReaderAvailable &&
            newState is Transaction.State.NoReaderAvailable
        ) {
            // No reader is selected in this state, so only purchase fields are sent.
            dispatch(
                section = "Card",
                action = "ViewedConnectReader",
                info = newState.info
            )
        }

        /* Viewed Reader Updating */
        if (oldState !is Transaction.State.ReaderUpdating &&
            newState is Transaction.State.ReaderUpdating
        ) {
            dispatch(
                section = "Reader",
                action = "ViewedReaderUpdating",
                info = newState.info,
                readerInfo = newState.readerInfo
            )
        }

        /* Viewed Reader Rebooting */
        if (oldState !is Transaction.State.ReaderRebooting &&
            newState is Transaction.State.ReaderRebooting
        ) {
            dispatch(
                section = "Reader",
                action = "ViewedReaderRebooting",
                info = newState.info,
                readerInfo = newState.readerInfo
            )
        }

        /* Viewed Update Failed */
        if (oldState !is Transaction.State.UpdateFailed &&
            newState is Transaction.State.UpdateFailed
        ) {
            // The update error is passed on and ends up under the JSON key "error".
            dispatch(
                section = "Reader",
                action = "ViewedReaderUpdateFailed",
                info = newState.info,
                readerInfo = newState.readerInfo,
                updateError = newState.error
            )
        }

        /* Viewed Initializing Transaction */
        if (oldState !is Transaction.State.ReservingReader &&
            newState is Transaction.State.ReservingReader
        ) {
            dispatch(
                section = "Card",
                action = "ViewedInitializingTransaction",
                info = newState.info,
                readerInfo = newState.readerInfo
            )
        }

        /* Started Waking Up Reader */
        if (oldState !is Transaction.State.WakingUpReader &&
            newState is Transaction.State.WakingUpReader
        ) {
            dispatch(
                section = "Background",
                action = "StartedWakingUpReader",
                info = newState.info,
                readerInfo = newState.readerInfo
            )
        }

        /* Viewed Installments */
        if (oldState !is Transaction.State.SelectInstallment &&
            newState is Transaction.State.SelectInstallment
        ) {
            dispatch(
                section = "Background",
                action = "ViewedInstallments",
                info = newState.info,
                readerInfo = newState.readerInfo
            )
        }

        // Fires only when the user goes straight from the installment list to choosing an option,
        // and not when `SelectingInstallment` is reached any other way.
        if (oldState is Transaction.State.SelectInstallment &&
            newState is Transaction.State.SelectingInstallment
        ) {
            // The option adds "type" (from its card type) and "installments" to the payload.
            dispatch(
                section = "Background",
                action = "ClickedInstallments",
                info = newState.info,
                readerInfo = newState.readerInfo,
                option = newState.option
            )
        }

        /* Viewed Request Gratuity */
        if (newState is Transaction.State.WaitingForGratuity &&
            oldState !is Transaction.State.WrongGratuityValue &&
            oldState !is Transaction.State.WaitingForGratuity
        ) {
            // Entry from `WrongGratuityValue` is excluded, so a retry after an invalid gratuity
            // does not count as a new view of the request.
            dispatch(
                section = "Reader",
                action = "ViewedRequestGratuity",
                info = newState.info,
                readerInfo = newState.readerInfo
            )
        }

        if (oldState is Transaction.State.WaitingForGratuity &&
            newState is Transaction.State.WrongGratuityValue
        ) {
            // The gratuity error is written under the same "error" key that update errors use; no
            // call here passes both.
            dispatch(
                section = "Reader",
                action = "ViewedRequestGratuityError",
                info = newState.info,
                readerInfo = newState.readerInfo,
                gratuityError = newState.error
            )
        }

        /* Viewed Present Card */
        if (oldState !is Transaction.State.PresentCard &&
            newState is Transaction.State.PresentCard
        ) {
            dispatch(
                section = "Card",
                action = "ViewedPresentCard",
                info = newState.info,
                readerInfo = newState.readerInfo
            )
        }

        /* Presented Card */
        if (oldState !is Transaction.State.CardPresented &&
            newState is Transaction.State.CardPresented
        ) {
            // Fires when `CardPresented` is entered, with the entry mode taken from the new state.
            dispatch(
                section = "Reader",
                action = "PresentedCard",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )
        }

        // A card can go from `PresentCard` straight to `Authorizing` without ever entering
        // `CardPresented`, so the same event is emitted here to keep the count of presented cards
        // complete.
        if (oldState is Transaction.State.PresentCard &&
            newState is Transaction.State.Authorizing
        ) {
            dispatch(
                section = "Reader",
                action = "PresentedCard",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )
        }

        // This step also satisfies the PIN-entry view check below, so it emits PresentedCard and
        // then ViewedPinEntry, in that order.
        if (oldState is Transaction.State.PresentCard &&
            newState is Transaction.State.PinEntrance
        ) {
            dispatch(
                section = "Reader",
                action = "PresentedCard",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )
        }

        /* Viewed Pin Entry */
        if (oldState !is Transaction.State.PinEntrance &&
            newState is Transaction.State.PinEntrance
        ) {
            dispatch(
                section = "Card",
                action = "ViewedPinEntry",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )
        }

        /* Clicked Pin Digit */
        if (oldState is Transaction.State.PinEntrance &&
            newState is Transaction.State.PinEntrance &&
            newState.digits > oldState.digits
        ) {
            // Fires only when the digit count grows. For example, 3 to 4 emits this event, 4 to 3
            // emits nothing, and 4 to 0 is handled by the clear check below.
            dispatch(
                section = "Reader",
                action = "ClickedPinDigit",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )
        }

        /* Clicked Pin Clear */
        if (oldState is Transaction.State.PinEntrance &&
            newState is Transaction.State.PinEntrance &&
            newState.digits == 0 &&
            oldState.digits > 0
        ) {
            // Trace for 4 to 0: the digit check fails because 0 is not greater than 4, and this
            // one passes. A change from 0 to 0 fires neither.
            dispatch(
                section = "Reader",
                action = "ClickedPinClear",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )
        }

        /* Clicked Pin Confirm */
        if (oldState is Transaction.State.PinEntrance &&
            newState !is Transaction.State.PinEntrance
        ) {
            // The new state can be any type here, so its fields may not exist; the leaving PIN
            // state supplies info, reader and mode. For example, PinEntrance to Authorizing emits
            // this event and then the authorizing view event.
            dispatch(
                section = "Reader",
                action = "ClickedPinConfirm",
                info = oldState.info,
                readerInfo = oldState.readerInfo,
                mode = oldState.cardEntryMode
            )
        }

        /* Viewed Authorizing */
        if (oldState !is Transaction.State.Authorizing &&
            newState is Transaction.State.Authorizing
        ) {
            dispatch(
                section = "Card",
                action = "ViewedAuthorzing",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )
        }

        /* Viewed Signature */
        if (oldState !is Transaction.State.RequireSignature &&
            newState is Transaction.State.RequireSignature
        ) {
            dispatch(
                section = "Card",
                action = "ViewedSignature",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )
        }

        /* Clicked Confirm Signature / Started Uploading Signature */
        if (oldState is Transaction.State.RequireSignature &&
            newState is Transaction.State.UploadingSignature
        ) {
            // One transition produces two events: the user's confirmation, then the background
            // upload start.
            dispatch(
                section = "Card",
                action = "ClickedConfirmSignature",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )

            dispatch(
                section = "Background",
                action = "StartedUploadingSignature",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )
        }

        /* Viewed Remove Card */
        if (oldState !is Transaction.State.RemoveCard &&
            newState is Transaction.State.RemoveCard
        ) {
            dispatch(
                section = "Card",
                action = "ViewedRemoveCard",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )
        }

        /* Removed Card */
        if (oldState is Transaction.State.RemoveCard &&
            newState is Transaction.State.Completed
        ) {
            // For this transition the completion check further down also matches, so RemovedCard
            // is followed by FinalizedPayment.
            dispatch(
                section = "Reader",
                action = "RemovedCard",
                info = newState.info,
                readerInfo = newState.readerInfo,
                mode = newState.cardEntryMode
            )
        }

        if (oldState is Transaction.State.RemoveCard &&
            newState is Transaction.State.Failed
        ) {
            // Reader and entry mode come from the `RemoveCard` state being left rather than from
            // the `Failed` state. The failure event below is also emitted for this transition.
            dispatch(
                section = "Reader",
                action = "RemovedCard",
                info = oldState.info,
                readerInfo = oldState.readerInfo,
                mode = oldState.cardEntryMode
            )
        }

        /* Finalized Payment Success */
        if (oldState !is Transaction.State.Completed &&
            newState is Transaction.State.Completed
        ) {
            // The approved payload adds the card payment UUID as "paymentUuid".
            dispatch(
                section = "Background",
                action = "FinalizedPayment",
                info = newState.info,
                readerInfo = newState.readerInfo,
                payload = newState.payload,
                mode = newState.cardEntryMode
            )
        }

        /* Payment Cancelled / Aborted / Failed */
        if (oldState !is Transaction.State.Failed &&
            newState is Transaction.State.Failed
        ) {
            // Maps the failure reason to one of two actions. User, reader and gratuity
            // cancellations count as "CancelledByUser", and so does a backend error whose code is
            // "USER_ABORTED". Any other backend error, and every other reason, becomes
            // "AbortedPayment".
            val finalAction = when (newState.reason) {
                is TransactionFailureReason.CanceledByUser -> "CancelledByUser"
                is TransactionFailureReason.CanceledByReader -> "CancelledByUser"
                is TransactionFailureReason.GratuityCanceledByReader -> "CancelledByUser"
                is TransactionFailureReason.BackendError -> if (newState.reason.error == "USER_ABORTED") {
                    "CancelledByUser"
                } else {
                    "AbortedPayment"
                }

                else -> "AbortedPayment"
            }

            // Failure events carry the purchase info and the reason, but no reader or entry-mode
            // fields.
            dispatch(
                section = "Background",
                action = finalAction,
                info = newState.info,
                reason = newState.reason
            )
        }
    }

    /**
     * Dispatch a session payload with all parameters.
     *
     * @param section The section to dispatch the payload.
     * @param action The action for the section.
     * @param info The purchase info.
     * @param readerInfo The info associated with the current reader.
     * @param payload The completed payload.
     * @param reason The reason the payment failed.
     * @param mode The card entry mode.
     * @param updateError The update error that occurred.
     * @param option Currently selected installment option.
     * @param gratuityError The current gratuity error.
     */
    private fun dispatch(
        section: String,
        action: String,
        info: PurchaseInfo,
        readerInfo: SelectedReaderInfo? = null,
        payload: TransactionApprovedPayload? = null,
        reason: TransactionFailureReason? = null,
        mode: CardEntryMode? = null,
        updateError: UpdateReaderError? = null,
        option: InstallmentOption? = null,
        gratuityError: GratuityValueError? = null
    ) {
        // A new object is built for each event, so no fields leak from one event into the next.
        val json = JSONObject()

        // Every event carries this SDK version string, written as a literal.
        json.put("sdkVersion", "1.8.9")

        /* Purchase */
        putPurchaseInfo(json, info)

        /* Reader Info */
        if (readerInfo != null) {
            // Reader fields are added only when the calling check had a selected reader to pass.
            putCardReaderInfo(json, readerInfo)
        }

        /* Completed Payload */
        if (payload != null) {
            json.put("paymentUuid", payload.cardPaymentUUID)
        }

        /* Mode */
        if (mode != null) {
            // Each optional field below is written only when its argument is non-null. The
            // conversion to text is done by helpers in `TransactionAnalyticsReporterKt`.
            json.put("entryMode", TransactionAnalyticsReporterKt.toEntryDescription(mode))
        }

        /* Reason */
        if (reason != null) {
            json.put("reason", TransactionAnalyticsReporterKt.toReasonDescription(reason))
        }

        /* Update Error */
        if (updateError != null) {
            // Both the update error and the gratuity error use the key "error". `JSONObject.put`
            // replaces an existing value, so if both were given the gratuity error would win.
            json.put("error", TransactionAnalyticsReporterKt.toDescription(updateError))
        }

        /* Installment Option */
        if (option != null) {
            // The installment option fills two keys: the description of its card type and the
            // count of installments.
            json.put("type", TransactionAnalyticsReporterKt.toDescription(option.cardType))
            json.put("installments", option.installments)
        }

        if (gratuityError != null) {
            json.put("error", TransactionAnalyticsReporterKt.toErrorDescription(gratuityError))
        }

        // Category and subcategory are fixed for every event, so section and action alone tell
        // events apart.
        analytics.dispatch(
            Gdp.Event(
                "Payments",
                "Card",
                section,
                action,
                json
            )
        )
    }

    /**
     * Append the [PurchaseInfo] to the JSON object.
     * @param json The JSON object to append the info to.
     * @param info The info that contains information about the purchase.
     */
    private fun putPurchaseInfo(
        json: JSONObject,
        info: PurchaseInfo
    ) =
        with(json) {
            // The payment session id, reference and amount are written for every event, because
            // `dispatch` always calls this function.
            put("paymentSessionId", info.id)
            // `putOpt` skips the key when the reference id is null, so events for a purchase
            // without a reference have no "reference" field.
            putOpt("reference", info.reference.id)
            put("amount", info.amount)
        }

    /**
     * Append the [SelectedReaderInfo] to the JSON object.
     *
     * @param json The JSON object to append the info to.
     * @param info The info that contains information about the [SelectedReaderInfo].
     */
    private fun putCardReaderInfo(
        json: JSONObject,
        info: SelectedReaderInfo
    ) =
        with(json) {
            // The reader type string is derived from the model together with the reader's
            // capabilities, not from the model alone.
            put("readerType", info.model.identifier(info.capabilities))
            // The installed software version name of the reader is sent as "readerVersion".
            put("readerVersion", info.software.softwareVersionName)
            // The serial number identifies the physical reader across events.
            put("serialNumber", info.serial)
        }
}
