/*
 * Turns transitions of the reader pairing wizard into analytics events. report compares each
 * previous and next ReaderSettings.State against a series of independent checks, and every check
 * that matches calls dispatch. Because the checks are independent, one transition can send several
 * events. For example, going from SelectModel to Scanning sends ClickedStartScanning and then
 * ViewedScanning. dispatch builds a JSON payload holding the session id plus optional reader type,
 * reason and device fields, and sends it as a CardReader/Pairing event.
 */
package com.zalsavel.payments.android.readers.pairing

import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import com.zalsavel.payments.android.readers.core.ReaderColor
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.Requirement
import org.json.JSONObject

internal class ReaderConnectorAnalyticsReporterImpl(
    private val sessionId: String,
    private val readerTypeProvider: (ReaderModel) -> String,
    private val analytics: Analytics
) : ReaderConnectorAnalyticsReporter {

    /**
     * Most Viewed checks require previous to be a different kind than next, so they fire once on
     * entering a state and not again while it stays the same. The caller therefore has to pass
     * each consecutive pair of states.
     */
    override fun report(previous: ReaderSettings.State, next: ReaderSettings.State) {
        if (previous !is ReaderSettings.State.SelectModel && next is ReaderSettings.State.SelectModel)
            dispatch(action = "ViewedWizard", step = "Wizard")
        if (previous is ReaderSettings.State.SelectModel && next is ReaderSettings.State.Scanning)
            dispatch(action = "ClickedStartScanning", step = "Scanning", model = next.model)
        if (previous is ReaderSettings.State.StartPairingMode && next is ReaderSettings.State.Scanning)
            dispatch(action = "ClickedStartScanning", step = "Scanning", model = next.model)
        if (previous !is ReaderSettings.State.Scanning && next is ReaderSettings.State.Scanning)
            dispatch(action = "ViewedScanning", step = "Scanning", model = next.model)
        // At most one FoundDevice event is sent per update. Suppose previous holds device A
        // powered on and next holds A powered off plus a new device B. A counts as new because its
        // power state changed, so A is reported and B is not reported in this call.
        if (previous is ReaderSettings.State.Scanning && next is ReaderSettings.State.Scanning) {
            // First device that was not already seen with the same power state
            next.devices.firstOrNull { d ->
                previous.devices.none { it.address == d.address && it.isPowerOn == d.isPowerOn }
            }?.also { device ->
                dispatch(
                    action = "FoundDevice",
                    step = "Scanning",
                    model = next.model,
                    device = device
                )
            }
        }
        // Moving from scanning to any of these three states is reported as cancelled. The model is
        // read from previous, the Scanning state.
        if (previous is ReaderSettings.State.Scanning && (
                    next is ReaderSettings.State.CheckingBondStatus ||
                            next is ReaderSettings.State.StartPairingMode ||
                            next is ReaderSettings.State.LoadingModels
                    )
        ) {
            dispatch(
                action = "ExitedScanning",
                step = "Scanning",
                reason = "Cancelled",
                model = previous.model
            )
        }
        // first() needs requirementsDenied to be non-empty, otherwise it throws
        // NoSuchElementException.
        if (previous is ReaderSettings.State.Scanning && next is ReaderSettings.State.RequirementsDenied) {
            // When several requirements are denied at once, only the first one is reported.
            val denied: Requirement = next.requirementsDenied.first()
            dispatch(
                action = "ExitedScanning",
                step = "Scanning",
                reason = when (denied) {
                    Requirement.FineLocationPermission -> "MissingPermission"
                    Requirement.LocationEnabled -> "LocationDisabled"
                    Requirement.BluetoothEnabled -> "BluetoothDisabled"
                    Requirement.Authentication -> "Authentication"
                },
                model = previous.model
            )
        }

        // The bonding-started event fires only on the transition out of CheckingBondStatus, not on
        // any other way of entering Bonding.
        if (previous is ReaderSettings.State.CheckingBondStatus && next is ReaderSettings.State.Bonding) {
            dispatch(action = "ViewedBondingStarted", step = "Bonding", model = next.model)
        }

        if (previous !is ReaderSettings.State.ConfirmCode && next is ReaderSettings.State.ConfirmCode) {
            dispatch(action = "ViewedConfirmCode", step = "Bonding", model = next.model)
        }

        // The user's confirmation on the phone is inferred from the move to ConfirmCodeOnReader,
        // not from a click callback.
        if (previous is ReaderSettings.State.ConfirmCode && next is ReaderSettings.State.ConfirmCodeOnReader) {
            dispatch(action = "ClickedConfirmOnPhone", step = "Bonding", model = next.model)
        }

        // Confirmation on the reader is likewise inferred from reaching FinalizingBonding from
        // ConfirmCodeOnReader. Since that also enters FinalizingBonding, ViewedBondingFinalizing
        // follows in the same call.
        if (previous is ReaderSettings.State.ConfirmCodeOnReader && next is ReaderSettings.State.FinalizingBonding) {
            dispatch(action = "ClickedConfirmOnReader", step = "Bonding", model = next.model)
        }

        if (previous !is ReaderSettings.State.FinalizingBonding && next is ReaderSettings.State.FinalizingBonding) {
            dispatch(action = "ViewedBondingFinalizing", step = "Bonding", model = next.model)
        }

        if (previous !is ReaderSettings.State.AdvertisingStopNeeded && next is ReaderSettings.State.AdvertisingStopNeeded) {
            dispatch(action = "ViewedAdvertisingStopNeeded", step = "Bonding", model = next.model)
        }

        // For BondSuccess, the model is read from next.info rather than from next directly.
        if (previous !is ReaderSettings.State.BondSuccess && next is ReaderSettings.State.BondSuccess) {
            dispatch(action = "ViewedBondingFinished", step = "Bonding", model = next.info.model)
        }

        // Every ReaderBonder.Error is mapped to a fixed reason string, and the when must cover
        // each error to compile.
        if (previous !is ReaderSettings.State.BondFailed && next is ReaderSettings.State.BondFailed) {
            dispatch(
                action = "ViewedBondingFailed",
                step = "Bonding",
                reason = when (next.error) {
                    ReaderBonder.Error.Cancelled -> "Canceled"
                    ReaderBonder.Error.Failed -> "Failed"
                    ReaderBonder.Error.TransportError -> "TransportError"
                    ReaderBonder.Error.InvalidHardware -> "HardwareError"
                    ReaderBonder.Error.CodeRejected -> "CodeRejected"
                    ReaderBonder.Error.ConfirmCodeTimeout -> "Timeout"
                    ReaderBonder.Error.InvalidPublicKey -> "InvalidPublicKey"
                    ReaderBonder.Error.InvalidNonce -> "InvalidNonce"
                    ReaderBonder.Error.NoEncryption -> "NoEncryption"
                },
                model = next.model
            )
        }
    }

    /**
     * Each argument left null is omitted from the payload entirely, so the key is absent rather
     * than set to null.
     */
    private fun dispatch(
        action: String,
        step: String,
        model: ReaderModel? = null,
        reason: String? = null,
        device: Device? = null
    ) {
        val payload = JSONObject().apply {
            // A constant SDK version string and the constructor's sessionId are included in every
            // event, whatever the step.
            put("sdkVersion", "1.8.9")
            put("sessionId", sessionId)

            model?.also {
                // The reader type string comes from readerTypeProvider, not from the model itself.
                put("readerType", readerTypeProvider.invoke(it))
            }

            reason?.also {
                put(
                    "reason",
                    it
                )
            }

            // Device fields are added only for FoundDevice, the one call that passes a device.
            device?.also { d ->
                put("name", d.name)
                // rssi is widened to Long before it is stored.
                put("rssi", d.rssi.toLong())
                put(
                    "color",
                    toReaderColorDescription(d)
                )
                put(
                    "powerState",
                    toPowerStateDescription(d)
                )
            }
        }

        // The event category is fixed as CardReader and Pairing, followed by the step and then the
        // action.
        analytics.dispatch(
            Gdp.Event(
                "CardReader",
                "Pairing",
                step,
                action,
                payload
            )
        )
    }

    /**
     * Unknown maps to an empty string. Colours outside the four listed throw AssertionError, which
     * would abort the dispatch.
     */
    private fun toReaderColorDescription(
        device: Device
    ): String = when (device.color) {
        ReaderColor.Unknown -> ""
        ReaderColor.White -> "LIGHT"
        ReaderColor.Black -> "DARK"
        ReaderColor.Ocean -> "OCEAN"
        else -> throw AssertionError(device.color)
    }

    /**
     * The power state is reported as ON or OFF from isPowerOn.
     */
    private fun toPowerStateDescription(
        device: Device
    ): String = if (device.isPowerOn) "ON" else "OFF"

}
