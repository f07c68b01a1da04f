/*
 * Turns each change of card reader state into at most one analytics event about a background
 * software update. The report method tries its transition rules in a fixed order and returns after
 * the first match. Beginning a new update replaces the shared session id, so every later event for
 * that update carries the same id. The dispatch method packs the reader's model, serial number and
 * versions into a JSON payload, together with an optional reason.
 */
package com.zalsavel.payments.android.readers.update

import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import com.zalsavel.payments.android.readers.CardReaderState
import com.zalsavel.payments.android.readers.ReaderSoftwareUpdateState
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError
import org.json.JSONObject
import java.util.UUID

class ReaderUpdateAnalyticsReporterImpl(private val analytics: Analytics) : ReaderUpdateAnalyticsReporter {

    private val session = UpdateSession()

    override fun report(oldState: CardReaderState, newState: CardReaderState) {

        // Start rule: the new state is Connected with an InProgress update, and the old state was
        // either not Connected or Connected with Unknown, UpToDate or Failed. For example, a
        // Connected Failed to Connected InProgress change counts as a retry and gets a fresh
        // session. The id is renewed before dispatch so the Started event already carries the new
        // id.
        if ((oldState !is CardReaderState.Connected || (oldState.updateState is ReaderSoftwareUpdateState.Unknown || oldState.updateState is ReaderSoftwareUpdateState.UpToDate || oldState.updateState is ReaderSoftwareUpdateState.Failed))
                && (newState is CardReaderState.Connected && newState.updateState is ReaderSoftwareUpdateState.InProgress)) {
            session.renewSession()
            dispatch("Started", newState.info)
            return
        }

        // Fires only when the reader first enters Rebooting; a Rebooting to Rebooting change gives
        // no event here.
        if (oldState is CardReaderState.Connected && oldState.updateState !is ReaderSoftwareUpdateState.Rebooting && newState is CardReaderState.Connected && newState.updateState is ReaderSoftwareUpdateState.Rebooting) {
            dispatch("StartedReboot", newState.info)
            return
        }

        // This rule runs before the post-reboot rule, so a Rebooting to Failed change is reported
        // here with the error's name as the reason.
        if (oldState is CardReaderState.Connected && oldState.updateState !is ReaderSoftwareUpdateState.Failed && newState is CardReaderState.Connected && newState.updateState is ReaderSoftwareUpdateState.Failed) {
            dispatch("Failed", newState.info, toReasonDescription((newState.updateState as ReaderSoftwareUpdateState.Failed).error))
            return
        }

        // Losing the connection during an update, a reboot or after a failure is reported as a
        // failure; the reader info is read from the new, non-connected state.
        if (oldState is CardReaderState.Connected && (oldState.updateState is ReaderSoftwareUpdateState.InProgress || oldState.updateState is ReaderSoftwareUpdateState.Rebooting || oldState.updateState is ReaderSoftwareUpdateState.Failed) && newState !is CardReaderState.Connected) {
            dispatch("Failed", newState.info, "Disconnected")
            return
        }

        // After a reboot the outcome depends on the new update state: UpToDate gives Finished and
        // Unknown gives Failed with reason Unknown. Any other state sends nothing.
        if (oldState is CardReaderState.Connected && oldState.updateState is ReaderSoftwareUpdateState.Rebooting && newState is CardReaderState.Connected) {
            if (newState.updateState is ReaderSoftwareUpdateState.Unknown) {
                dispatch("Failed", newState.info, "Unknown")
            }
            if (newState.updateState is ReaderSoftwareUpdateState.UpToDate) {
                dispatch("Finished", newState.info)
            }
        }
    }

    /**
     * Getting and renewing the id both lock on this object, so a read never overlaps a
     * replacement.
     */
    private class UpdateSession {

        private var sessionId = UUID.randomUUID()

        val sessionId_get: String
            get() {
                synchronized(this) { return sessionId.toString() }
            }

        fun renewSession() {
            synchronized(this) { sessionId = UUID.randomUUID() }
        }
    }

    /**
     * Without a reason, the payload has no reason key at all rather than a null value.
     */
    private fun dispatch(action: String, info: CardReaderInfo, reason: String? = null) {
        val data = JSONObject()
        data.put("updateSessionId", session.sessionId_get)
        data.put("readerType", info.model.identifier(info.capabilities))
        data.put("serialNumber", info.serial)
        data.put("softwareVersion", info.software.softwareVersionName)
        data.put("firmwareVersion", info.software.firmwareVersion)
        data.put("bluetoothVersion", info.software.bluetoothVersion)
        data.put("sdkVersion", "1.8.9")
        if (reason != null) {
            data.put("reason", reason)
        }
        analytics.dispatch(Gdp.Event("CardReader", "Update", "Background", action, data))
    }

    /**
     * Because the when is used as an expression with no else branch, adding a new
     * UpdateReaderError case stops compilation until it is mapped here.
     */
    private fun toReasonDescription(e: UpdateReaderError): String {
        return when (e) {
            UpdateReaderError.EmptyDescriptor -> "EmptyDescriptor"
            UpdateReaderError.EmptyResponse -> "EmptyResponse"
            UpdateReaderError.BackendError -> "BackendError"
            UpdateReaderError.EmptyContext -> "EmptyContext"
            UpdateReaderError.EmptyPayload -> "EmptyPayload"
            UpdateReaderError.EmptyCommands -> "EmptyCommands"
            UpdateReaderError.UnsupportedConversation -> "UnsupportedConversation"
            UpdateReaderError.NetworkError -> "NetworkError"
            UpdateReaderError.AuthRequired -> "AuthRequired"
        }
    }
}
