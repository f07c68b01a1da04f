/*
 * Drives a card reader settings and pairing screen as a state machine over a `ReaderSettings`
 * instance that the `PairingManager` creates. Two kinds of input meet in one `action` path. View
 * intents are posted to `eventsLoop`. State changes from `readerSettings` reach an observer that
 * converts each one into an `Action.ReaderSettingsState`. The `reduce` overloads turn each action
 * into a new `State`, and some of them also send commands to `readerSettings` as a side effect.
 * `mutate` starts `readerSettings` on the Initial-to-Loading transition and stops it on the first
 * move into Invalid, so the lifecycle is Start, then work, then Stop, with no restart.
 */
package com.zalsavel.payments.android.models.readers

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.models.ViewModel
import com.zalsavel.payments.android.readers.CardReaderState
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.Requirement
import com.zalsavel.payments.android.readers.pairing.AvailableModel
import com.zalsavel.payments.android.readers.pairing.Device
import com.zalsavel.payments.android.readers.pairing.PairingManager
import com.zalsavel.payments.android.readers.pairing.ReaderBonder
import com.zalsavel.payments.android.readers.pairing.ReaderSettings

/**
 * The `eventsLoop` defaults to the main loop. It is used for posting intents and for registering
 * the `readerSettings` observer, so both input sources reach `action` through it.
 */
internal class ReadersSettingsViewModel @JvmOverloads constructor(private val pairingManager: PairingManager, private val eventsLoop: EventsLoop = EventsLoop.Companion.INSTANCE.main) :
    ViewModel<ReadersSettingsViewModel.State, ReadersSettingsViewModel.ViewIntent> {

    /**
     * One `ReaderSettings` per view model. Every reducer that forwards a command and both branches
     * of `mutate` act on this same instance.
     */
    private val readerSettings = pairingManager.createReaderSettings()

    private val readerSettingsObserver =
        object : StateObserver<ReaderSettings.State> {

            override fun onNext(state: ReaderSettings.State) {
                // Translates the settings state into this view model's vocabulary. Initial,
                // Loading and LoadingModels all become Loading, which `reduce` ignores.
                // CheckingBondStatus and Bonding both become Bonding. For Scanning, only devices
                // whose `isPowerOn` is true are passed on, so a list of three devices with one
                // powered off reaches the view as two.
                val action: Action.ReaderSettingsState = when (state) {
                    is ReaderSettings.State.Initial -> Action.ReaderSettingsState.Loading
                    is ReaderSettings.State.RequirementsDenied -> Action.ReaderSettingsState.RequirementsDenied(state.requirementsDenied)
                    is ReaderSettings.State.Loading -> Action.ReaderSettingsState.Loading
                    is ReaderSettings.State.Readers -> Action.ReaderSettingsState.Readers(state.readers)
                    is ReaderSettings.State.LoadingModels -> Action.ReaderSettingsState.Loading
                    is ReaderSettings.State.SelectModel -> Action.ReaderSettingsState.SelectModel(state.availableModels)
                    is ReaderSettings.State.PowerOnReader -> Action.ReaderSettingsState.PowerOnReader(state.model)
                    is ReaderSettings.State.StartPairingMode -> Action.ReaderSettingsState.StartPairingMode(state.model)
                    is ReaderSettings.State.Scanning -> Action.ReaderSettingsState.Scanning(state.model, state.devices.filter { it.isPowerOn })
                    is ReaderSettings.State.CheckingBondStatus -> Action.ReaderSettingsState.Bonding(state.model, state.device)
                    is ReaderSettings.State.Bonding -> Action.ReaderSettingsState.Bonding(state.model, state.device)
                    is ReaderSettings.State.AdvertisingStopNeeded -> Action.ReaderSettingsState.AdvertisingStopNeeded(state.model, state.device)
                    is ReaderSettings.State.ConfirmCode -> Action.ReaderSettingsState.ConfirmCode(state.code, state.model, state.device)
                    is ReaderSettings.State.ConfirmCodeOnReader -> Action.ReaderSettingsState.ConfirmCodeOnReader(state.code, state.model, state.device)
                    is ReaderSettings.State.FinalizingBonding -> Action.ReaderSettingsState.FinalizingBonding(state.model, state.device)
                    is ReaderSettings.State.BondSuccess -> Action.ReaderSettingsState.BondSuccess(state.tag, state.info)
                    is ReaderSettings.State.BondFailed -> Action.ReaderSettingsState.BondFailed(state.error, state.model, state.device)
                    is ReaderSettings.State.Invalid -> Action.ReaderSettingsState.Invalid
                }

                // Sends the mapped action through the same reducer and log as view intents, so
                // both sources change state in one place.
                this@ReadersSettingsViewModel.action(action)
            }
        }

    /**
     * `this::mutate` hands a reference to a partly built object to the state holder, which the
     * suppression acknowledges. Property initializers run in declaration order, so
     * `readerSettings` and `readerSettingsObserver` already exist when `mutate` can first run.
     */
    @Suppress("LeakingThis") private val _state = MutableState.create<State>(State.Initial, this::mutate)

    /**
     * Exposes the mutable state only through the read-only `State` interface type.
     */
    override val state = _state as com.zalsavel.android.commons.state.State<State>

    override fun intent(intent: ViewIntent) {
        // The reduction is deferred to `eventsLoop` instead of running in the caller's frame.
        eventsLoop.post {
            action(Action.Intent(intent))
        }
    }

    /**
     * Reduces the current state with the action and stores the result. Any `readerSettings`
     * commands a reducer issues are sent from inside this update. The log line records the old
     * state, the new state and the action, using the short `toString` names below.
     */
    private fun action(action: Action) =
        _state.update {
            val state = reduce(it, action)
            ReadersSettingsViewModelKt.getReadersSettingsViewModel(Log).d("State: $it -> $state Action: $action")

            state
        }

    /**
     * The top-level dispatcher. An intent goes to the per-intent overloads, and a reader settings
     * state goes to the overload that rebuilds `State` from it.
     */
    internal fun reduce(state: State, action: Action): State =
        when (action) {
            is Action.Intent -> reduce(state, action.intent)
            is Action.ReaderSettingsState -> reduce(state, action)
        }

    /**
     * An exhaustive `when` over the sealed `ViewIntent`. Adding an intent subclass fails to
     * compile until it gets an overload here.
     */
    private fun reduce(state: State, intent: ViewIntent): State =
        when (intent) {
            is ViewIntent.Start -> reduce(state, intent)
            is ViewIntent.Stop -> reduce(state, intent)
            is ViewIntent.SelectReader -> reduce(state, intent)
            is ViewIntent.ForgetReader -> reduce(state, intent)
            is ViewIntent.ConnectReader -> reduce(state, intent)
            is ViewIntent.Return -> reduce(state, intent)
            is ViewIntent.Continue -> reduce(state, intent)
            is ViewIntent.SelectModel -> reduce(state, intent)
            is ViewIntent.BondDevice -> reduce(state, intent)
            is ViewIntent.ConfirmCode -> reduce(state, intent)
        }

    /**
     * Start counts only in Initial. A repeated Start, or a Start after Stop, leaves the state as
     * it is, so `mutate` sees the Initial-to-Loading edge at most once.
     */
    private fun reduce(state: State, @Suppress("UNUSED_PARAMETER") start: ViewIntent.Start) =
        when (state) {
            is State.Initial -> State.Loading
            else -> state
        }

    /**
     * Stop moves any state to Invalid, including Invalid itself. `mutate` detaches only when the
     * previous state was not Invalid, so a second Stop sends nothing.
     */
    private fun reduce(state: State, @Suppress("UNUSED_PARAMETER") stop: ViewIntent.Stop) = State.Invalid

    /**
     * Selection works only on the reader list. With readers tagged "A" and "B", SelectReader("B")
     * gives ReaderSelected(B, [A, B]). An unknown tag, or any other current state, keeps the state
     * unchanged.
     */
    private fun reduce(state: State, reader: ViewIntent.SelectReader) =
        when (state) {
            is State.Readers -> state.readers.firstOrNull { it.tag == reader.tag }?.let { selectedReader -> State.ReaderSelected(selectedReader, state.readers) } ?: state
            else -> state
        }

    /**
     * Forget is sent only while a reader is selected, and the local state stays as it is. The
     * updated list arrives later as a Readers action, which drops the selection if the tag is
     * gone.
     */
    private fun reduce(state: State, @Suppress("UNUSED_PARAMETER") reader: ViewIntent.ForgetReader): State {
        (state as? State.ReaderSelected)?.let {
            readerSettings.action(ReaderSettings.Action.Forget(it.reader.tag))
        }
        return state
    }

    /**
     * ConnectReader is forwarded only from the plain reader list. From ReaderSelected or any other
     * state it is ignored.
     */
    private fun reduce(state: State, @Suppress("UNUSED_PARAMETER") reader: ViewIntent.ConnectReader): State {
        (state as? State.Readers)?.let {
            readerSettings.action(ReaderSettings.Action.ConnectReader.INSTANCE)
        }
        return state
    }

    /**
     * Leaving a selected reader is handled locally by restoring the stored list, and
     * `readerSettings` is not told. In every other state, Return is forwarded and the screen waits
     * for the next settings state.
     */
    private fun reduce(state: State, @Suppress("UNUSED_PARAMETER") intent: ViewIntent.Return): State {
        return (state as? State.ReaderSelected)?.let { State.Readers(it.readers) } ?: run {
            readerSettings.action(ReaderSettings.Action.Return.INSTANCE)
            state
        }
    }

    /**
     * Continue is forwarded whatever the current state is.
     */
    private fun reduce(state: State, @Suppress("UNUSED_PARAMETER") intent: ViewIntent.Continue): State {
        readerSettings.action(ReaderSettings.Action.Continue.INSTANCE)
        return state
    }

    /**
     * A model choice is forwarded only while the model picker is shown.
     */
    private fun reduce(state: State, model: ViewIntent.SelectModel): State {
        (state as? State.SelectModel)?.let {
            readerSettings.action(ReaderSettings.Action.SelectModel(model.model))
        }
        return state
    }

    /**
     * Bonding is requested only while scanning. The address is passed through as given, without
     * checking it against the scanned devices.
     */
    private fun reduce(state: State, device: ViewIntent.BondDevice): State {
        (state as? State.Scanning)?.let {
            readerSettings.action(ReaderSettings.Action.BondDevice(device.address))
        }
        return state
    }

    /**
     * Code confirmation is forwarded only while a code is being confirmed on this side.
     * ConfirmCodeOnReader does not forward it.
     */
    private fun reduce(state: State, @Suppress("UNUSED_PARAMETER") code: ViewIntent.ConfirmCode): State {
        (state as? State.ConfirmCode)?.let {
            readerSettings.action(ReaderSettings.Action.ConfirmCode.INSTANCE)
        }
        return state
    }

    /**
     * Maps each settings state to a view state. Most cases replace the current state outright.
     * Loading keeps the current state, so the screen holds its last content while `readerSettings`
     * works.
     */
    private fun reduce(state: State, action: Action.ReaderSettingsState) =
        when (action) {
            is Action.ReaderSettingsState.Loading -> state
            is Action.ReaderSettingsState.RequirementsDenied -> State.RequirementsDenied(action.requirements)
            is Action.ReaderSettingsState.Readers ->
                (state as? State.ReaderSelected)?.let { selected ->
                    action.readers.firstOrNull { it.tag == selected.reader.tag }?.let { State.ReaderSelected(it, action.readers) } ?: State.Readers(action.readers)
                } ?: State.Readers(action.readers)
            is Action.ReaderSettingsState.SelectModel -> State.SelectModel(action.availableModels)
            is Action.ReaderSettingsState.PowerOnReader -> State.ShowPowerOnInstructions(action.model)
            is Action.ReaderSettingsState.StartPairingMode -> State.ShowPairingModeInstructions(action.model)
            is Action.ReaderSettingsState.Scanning -> State.Scanning(action.model, action.devices)
            is Action.ReaderSettingsState.Bonding -> State.Bonding(action.model, action.device)
            is Action.ReaderSettingsState.AdvertisingStopNeeded -> State.AdvertisingStopNeeded(action.model, action.device)
            is Action.ReaderSettingsState.ConfirmCode -> State.ConfirmCode(action.code.toFormattedCode(), action.model, action.device)
            is Action.ReaderSettingsState.ConfirmCodeOnReader -> State.ConfirmCodeOnReader(action.code.toFormattedCode(), action.model, action.device)
            is Action.ReaderSettingsState.FinalizingBonding -> State.FinalizingBonding(action.model, action.device)
            is Action.ReaderSettingsState.BondSuccess -> State.BondSuccess(action.tag, action.info)
            is Action.ReaderSettingsState.BondFailed -> State.BondFailed(action.error, action.model, action.device)
            is Action.ReaderSettingsState.Invalid -> State.Invalid
        }

    /**
     * Runs with the previous and next state. Only two transitions trigger side effects: entering
     * Loading from Initial, and first entering Invalid.
     */
    internal fun mutate(previous: State, next: State) {
        if (previous is State.Initial && next is State.Loading) {
            // The observer is registered before Start is sent, so it is in place when
            // `readerSettings` begins reporting.
            readerSettings.state.addObserver(readerSettingsObserver, eventsLoop)
            readerSettings.action(ReaderSettings.Action.Start.INSTANCE)
        }

        if (previous !is State.Invalid && next is State.Invalid) {
            // The observer is removed before Stop is sent, so the states produced while stopping
            // do not reach this view model's reducer.
            readerSettings.state.removeObserver(readerSettingsObserver)
            readerSettings.action(ReaderSettings.Action.Stop.INSTANCE)
        }
    }

    /**
     * Pads to at least six digits and splits the text at half its length. For example, 12345
     * becomes "012345" and then "012 345", and 1234567 has length 7, splits at 3 and becomes "123
     * 4567".
     */
    private fun Int.toFormattedCode() = toString().padStart(6, '0').let { code -> "${code.substring(0, code.length / 2)} ${code.substring(code.length / 2)}" }

    /**
     * View states. Each `toString` gives a short name for the log, and only ReaderSelected and
     * BondFailed include detail.
     */
    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        object Loading : State() {
            override fun toString() = "Loading"
        }

        class RequirementsDenied(val requirements: List<Requirement>) : State() {
            override fun toString() = "RequirementsDenied"
        }

        class Readers(val readers: List<CardReaderState>) : State() {
            override fun toString() = "Readers"
        }

        /**
         * Keeps the full list next to the chosen reader, so Return can go back without asking
         * `readerSettings` again.
         */
        class ReaderSelected(val reader: CardReaderState, val readers: List<CardReaderState>) : State() {
            override fun toString() = "ReaderInfo[${reader.tag}]"
        }

        class SelectModel(val availableModels: List<AvailableModel>) : State() {
            override fun toString() = "SelectModel"
        }

        class ShowPowerOnInstructions(val model: ReaderModel) : State() {
            override fun toString() = "ShowPowerOnInstructions"
        }

        class ShowPairingModeInstructions(val model: ReaderModel) : State() {
            override fun toString() = "ShowPairingModeInstructions"
        }

        class Scanning(val model: ReaderModel, val devices: List<Device>) : State() {
            override fun toString() = "Scanning"
        }

        class Bonding(val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "Bonding"
        }

        class AdvertisingStopNeeded(val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "AdvertisingStopNeeded"
        }

        /**
         * `code` is the display string made by `toFormattedCode`, not the raw number.
         */
        class ConfirmCode(val code: String, val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "ConfirmCode"
        }

        class ConfirmCodeOnReader(val code: String, val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "ConfirmCodeOnReader"
        }

        class FinalizingBonding(val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "FinalizingBonding"
        }

        class BondSuccess(val tag: String, val info: CardReaderInfo?) :
            State() {
            override fun toString() = "BondSuccess"
        }

        class BondFailed(val error: ReaderBonder.Error, val model: ReaderModel, val device: Device) : State() {
            override fun toString() = "BondFailed[$error]"
        }

        object Invalid : State() {
            override fun toString() = "Invalid"
        }
    }

    /**
     * Actions come from two sources: wrapped view intents and translated `ReaderSettings` states.
     */
    sealed class Action {
        sealed class ReaderSettingsState : Action() {
            object Loading : ReaderSettingsState() {
                override fun toString() = "Loading"
            }

            class RequirementsDenied(val requirements: List<Requirement>) : ReaderSettingsState() {
                override fun toString() = "RequirementsDenied"
            }

            class Readers(val readers: List<CardReaderState>) : ReaderSettingsState() {
                override fun toString() = "Readers"
            }

            class SelectModel(val availableModels: List<AvailableModel>) : ReaderSettingsState() {
                override fun toString() = "SelectModel"
            }

            /**
             * Its log name is ShowPowerOnInstructions, the name of the `State` it becomes, not its
             * own class name.
             */
            class PowerOnReader(val model: ReaderModel) : ReaderSettingsState() {
                override fun toString() = "ShowPowerOnInstructions"
            }

            /**
             * Likewise logged under the `State` name ShowPairingModeInstructions.
             */
            class StartPairingMode(val model: ReaderModel) : ReaderSettingsState() {
                override fun toString() = "ShowPairingModeInstructions"
            }

            class Scanning(val model: ReaderModel, val devices: List<Device>) : ReaderSettingsState() {
                override fun toString() = "Scanning"
            }

            class Bonding(val model: ReaderModel, val device: Device) : ReaderSettingsState() {
                override fun toString() = "Bonding"
            }

            class AdvertisingStopNeeded(val model: ReaderModel, val device: Device) : ReaderSettingsState() {
                override fun toString() = "AdvertisingStopNeeded"
            }

            /**
             * `code` is the raw Int from `readerSettings`. It is formatted only when it becomes a
             * `State`.
             */
            class ConfirmCode(val code: Int, val model: ReaderModel, val device: Device) : ReaderSettingsState() {
                override fun toString() = "ConfirmCode"
            }

            class ConfirmCodeOnReader(val code: Int, val model: ReaderModel, val device: Device) : ReaderSettingsState() {
                override fun toString() = "ConfirmCodeOnReader"
            }

            class FinalizingBonding(val model: ReaderModel, val device: Device) : ReaderSettingsState() {
                override fun toString() = "FinalizingBonding"
            }

            class BondSuccess(val tag: String, val info: CardReaderInfo?) :
                ReaderSettingsState() {
                override fun toString() = "BondSuccess"
            }

            class BondFailed(val error: ReaderBonder.Error, val model: ReaderModel, val device: Device) : ReaderSettingsState() {
                override fun toString() = "BondFailed[$error]"
            }

            object Invalid : ReaderSettingsState() {
                override fun toString() = "Invalid"
            }
        }

        class Intent(val intent: ViewIntent) : Action() {
            override fun toString() = "Intent[$intent]"
        }
    }

    /**
     * User requests from the view. Each is reduced against the current state, and a request that
     * does not fit that state is usually ignored.
     */
    sealed class ViewIntent {
        object Start : ViewIntent() {
            override fun toString() = "Start"
        }

        object Stop : ViewIntent() {
            override fun toString() = "Stop"
        }

        class SelectReader(val tag: String) : ViewIntent() {
            override fun toString() = "SelectReader[$tag]"
        }

        object ForgetReader : ViewIntent() {
            override fun toString() = "ForgetReader"
        }

        object ConnectReader : ViewIntent() {
            override fun toString() = "ConnectReader"
        }

        object Return : ViewIntent() {
            override fun toString() = "Return"
        }

        object Continue : ViewIntent() {
            override fun toString() = "Continue"
        }

        class SelectModel(val model: ReaderModel) : ViewIntent() {
            override fun toString() = "SelectModel[$model]"
        }

        /**
         * `address` is forwarded verbatim in the BondDevice command.
         */
        class BondDevice(val address: String) : ViewIntent() {
            override fun toString() = "BondDevice[$address]"
        }

        object ConfirmCode : ViewIntent() {
            override fun toString() = "ConfirmCode"
        }
    }
}
