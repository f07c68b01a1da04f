/*
 * Runs a state machine that lets the user pick a reader model. Actions go through the events loop
 * and are reduced against the current state. On each transition, the mutate hook starts or stops
 * observing user config and the scanner. User config emissions become AvailableModels,
 * NoAvailableModels or NoUserConfig actions, while scanner Scanning emissions become Detected
 * actions that refresh each model's detected devices. Done and Failed are terminal and ignore
 * every action.
 */
package com.zalsavel.payments.android.readers.pairing

import com.zalsavel.android.auth.model.TransactionConfig
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.Action
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.Action.Internal.AvailableModels
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.Action.Internal.Detected
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.Action.Internal.NoAvailableModels
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.Action.Internal.NoUserConfig
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.Action.Select
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.Action.Start
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.Action.Stop
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.Error.Cancelled
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.Error.NoAvailableModel
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.Error.NotAuthenticated
import com.zalsavel.payments.android.readers.pairing.ReaderModelPicker.State

/**
 * initialState defaults to Initial, so a picker normally needs a Start action before it observes
 * anything.
 */
internal class ReaderModelPickerImpl @JvmOverloads constructor(
    private val supportedModelsProvider: (TransactionConfig<*>) -> List<ReaderModel>,
    private val userConfig: com.zalsavel.android.commons.state.State<UserConfig?>,
    private val eventsLoop: EventsLoop,
    private val scanner: ReaderModelPickerScanner,
    initialState: State = State.Initial.INSTANCE
) : ReaderModelPicker {

    /**
     * Registered only while the state listens to user config (Loading and SelectModel). A null
     * config leads to Failed(NotAuthenticated), and an empty model list leads to
     * Failed(NoAvailableModel).
     */
    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(config: UserConfig?) {
            if (config != null) {
                val models = supportedModelsProvider(config.transactionConfig)
                // Because of this check, AvailableModels always carries at least one model, which
                // the scanner start in mutate relies on.
                if (models.isNotEmpty()) {
                    actionInternal(AvailableModels(models))
                } else {
                    actionInternal(NoAvailableModels.INSTANCE)
                }
            } else {
                actionInternal(NoUserConfig.INSTANCE)
            }
        }
    }

    /**
     * Only Scanning states are forwarded; every other scanner state is ignored.
     */
    private val scannerObserver = object : StateObserver<ReaderModelPickerScanner.State> {
        override fun onNext(scannerState: ReaderModelPickerScanner.State) {
            if (scannerState is ReaderModelPickerScanner.State.Scanning) {
                actionInternal(Detected(scannerState.model, scannerState.detected))
            }
        }
    }

    /**
     * mutate is given as the transition hook and receives the previous and the next state, which
     * is how observers are attached and detached.
     */
    private val state: MutableState<State> = MutableState.create(initialState, ::mutate)
    override fun getState(): com.zalsavel.android.commons.state.State<State> = state

    override fun action(action: Action) {
        // External actions are posted rather than reduced inline, so they run on the same loop the
        // observers are registered with.
        eventsLoop.post { actionInternal(action) }
    }

    /**
     * Called directly by the observers, which already run on the events loop; each transition is
     * logged with its old and new state.
     */
    private fun actionInternal(action: Action) {
        state.update { current ->
            val next = current.reduce(action)
            ReaderModelPickerKt.getReaderModelPicker(Log).d("State: $current -> $next. Action: $action")
            next
        }
    }

    private fun State.reduce(action: Action): State {
        return when (this) {
            is State.Initial -> reduce(action)
            is State.Loading -> reduce(action)
            is State.SelectModel -> reduce(action)
            is State.Done -> reduce(action)
            is State.Failed -> reduce(action)
            else -> throw AssertionError(this)
        }
    }

    /**
     * Only Start or Stop are valid here; for example, Select before Start throws
     * InvalidActionError.
     */
    private fun State.Initial.reduce(action: Action): State {
        return when (action) {
            is Start -> State.Loading.INSTANCE
            is Stop -> State.Failed(Cancelled)
            else -> throw InvalidActionError(this, action)
        }
    }

    /**
     * Select, Detected or a repeated Start while loading throws.
     */
    private fun State.Loading.reduce(action: Action): State {
        return when (action) {
            is Stop -> State.Failed(Cancelled)
            is NoUserConfig -> State.Failed(NotAuthenticated)
            is NoAvailableModels -> State.Failed(NoAvailableModel)
            is AvailableModels -> State.SelectModel(action.availableModels.toAvailableModels())
            else -> throw InvalidActionError(this, action)
        }
    }

    private fun State.SelectModel.reduce(action: Action): State {
        return when (action) {
            is Stop -> State.Failed(Cancelled)
            is Select -> State.Done(action.model)
            is AvailableModels -> State.SelectModel(action.availableModels.toAvailableModels(availableModels))
            is NoUserConfig -> State.Failed(NotAuthenticated)
            is NoAvailableModels -> State.Failed(NoAvailableModel)
            is Detected -> State.SelectModel(
                availableModels.toAvailableModels(
                    action.readerModel,
                    action.detected
                )
            )
            else -> throw InvalidActionError(this, action)
        }
    }

    /**
     * Terminal: every action, including Start, leaves the state unchanged.
     */
    private fun State.Done.reduce(action: Action): State {
        return this
    }

    private fun State.Failed.reduce(action: Action): State {
        return this
    }

    // Starts or stops observing the user config and the scanner on state transitions
    private fun mutate(state: State, newState: State) {
        // The observer is added only on a false-to-true change, so going from Loading to
        // SelectModel keeps the single registration made when entering Loading.
        if (!state.listenToUserConfig && newState.listenToUserConfig) {
            userConfig.addObserver(userConfigObserver, eventsLoop)
        }

        // Leaving for Done or Failed drops the observer, so later config changes no longer produce
        // actions.
        if (state.listenToUserConfig && !newState.listenToUserConfig) {
            userConfig.removeObserver(userConfigObserver)
        }

        val wasSelecting = state is State.SelectModel

        // The scanner starts once on entering SelectModel, with the first model. first() has an
        // element because AvailableModels is only sent for non-empty lists. Later model updates do
        // not restart it with another model.
        if (!wasSelecting && newState is State.SelectModel) {
            scanner.state.addObserver(scannerObserver, eventsLoop)
            scanner.start(newState.availableModels.first().readerModel)
        }

        // Leaving SelectModel by Select, Stop or failure detaches the observer and then stops the
        // scanner.
        if (wasSelecting && newState !is State.SelectModel) {
            scanner.state.removeObserver(scannerObserver)
            scanner.stop()
        }
    }

    private val State.listenToUserConfig: Boolean
        get() {
            return when (this) {
                is State.Initial -> false
                is State.Loading -> true
                is State.SelectModel -> true
                is State.Done -> false
                is State.Failed -> false
                else -> throw AssertionError(this)
            }
        }

    private fun List<ReaderModel>.toAvailableModels(): List<AvailableModel> {
        // Fresh models start with no detected devices.
        return map { AvailableModel(it, emptyList()) }
    }

    private fun List<ReaderModel>.toAvailableModels(availableModels: List<AvailableModel>): List<AvailableModel> {
        // Follows the new model list's order and membership; a model missing from the old list
        // gets an empty detected list.
        return map { model ->
            val detected = availableModels.firstOrNull { availableModel ->
                availableModel.readerModel == model
            }?.detected ?: listOf()

            AvailableModel(model, detected)
        }
    }

    private fun List<AvailableModel>.toAvailableModels(
        model: ReaderModel,
        detected: List<Device>
    ): List<AvailableModel> {
        // Replaces the detected list only for the matching model; a Detected action for a model
        // not in the list leaves the list unchanged.
        return map { availableModel ->
            if (availableModel.readerModel == model) {
                AvailableModel(availableModel.readerModel, detected)
            } else {
                availableModel
            }
        }
    }

    /**
     * Carries both the state and the action in its message, so the log shows which transition was
     * rejected.
     */
    private class InvalidActionError(state: State, action: Action) :
        AssertionError("Invalid action $action in state $state")

}
