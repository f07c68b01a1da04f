/*
 * Runs the reader settings and pairing flow as a state machine. Caller actions and helper state
 * changes are reduced into a new ReaderSettings.State, and the state holder passes each old/new
 * pair to mutate. The flow goes from listing known readers, through model selection and optional
 * setup screens, to scanning, a bond-status check and bonding with code confirmation, ending in
 * success, failure or the absorbing Invalid state. Reducers only build helpers through the
 * factories; mutate alone attaches, starts, stops and detaches them by comparing what the old and
 * new states hold. Public actions are posted to eventsLoop, and helper observers are registered
 * with the same loop.
 */
package com.zalsavel.payments.android.readers.pairing

import com.zalsavel.payments.android.readers.manager.ReadersManager
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.core.ReaderModel
import java.util.UUID

/**
 * uuid is used only to key the logger. Each factory call builds a new helper, so a state that
 * calls one gets its own loader, picker, scanner or bonder. readersManager is the one injected
 * instance: it is observed, but this class never starts or stops it.
 */
internal class ReaderSettingsImpl(
    uuid: UUID,
    private val readersManager: ReadersManager,
    private val reporter: ReaderConnectorAnalyticsReporter,
    private val readersInfoLoaderFactory: () -> ReadersInfoLoader,
    private val readerModelPickerFactory: () -> ReaderModelPicker,
    private val readerScannerFactory: (ReaderModel) -> ReaderScanner,
    private val readerBonderFactory: (ReaderModel, Device) -> ReaderBonder,
    private val eventsLoop: EventsLoop) :
    ReaderSettings {

    /**
     * The logger is looked up per instance by the uuid string, so log lines from separate settings
     * sessions can be told apart.
     */
    private val logger: Log = ReaderSettingsKt.getReaderSettings(Log).get(uuid.toString())

    /**
     * Starts in Initial. this::mutate is the transition hook, so entering a state that holds a
     * helper is what starts that helper.
     */
    private val state: MutableState<ReaderSettings.State> = MutableState.create(ReaderSettings.State.Initial.INSTANCE, this::mutate)
    /**
     * Returns the same MutableState under its read-only State type, so callers can observe
     * transitions but only change them through action.
     */
    override fun getState(): com.zalsavel.android.commons.state.State<ReaderSettings.State> = state

    /**
     * This observer and the four after it wrap each helper's state into a ReaderSettings action
     * and call actionInternal directly. mutate registers them with eventsLoop, the loop that
     * action posts to.
     */
    private val readersInfoObserver = object : StateObserver<ReadersInfoLoader.State> {
        override fun onNext(state: ReadersInfoLoader.State) {
            actionInternal(ReaderSettings.Action.ReadersInfoLoaderStateChanged(state))
        }
    }

    private val readerModelPickerObserver = object : StateObserver<ReaderModelPicker.State> {
        override fun onNext(state: ReaderModelPicker.State) {
            actionInternal(ReaderSettings.Action.ReaderModelPickerStateChanged(state))
        }
    }

    private val readersScannerObserver = object : StateObserver<ReaderScanner.State> {
        override fun onNext(state: ReaderScanner.State) {
            actionInternal(ReaderSettings.Action.ReaderScannerStateChanged(state))
        }
    }

    private val readerBonderObserver = object : StateObserver<ReaderBonder.State> {
        override fun onNext(state: ReaderBonder.State) {
            actionInternal(ReaderSettings.Action.ReaderBonderStateChanged(state))
        }
    }

    private val readersManagerObserver = object : StateObserver<ReadersManager.State> {
        override fun onNext(state: ReadersManager.State) {
            actionInternal(ReaderSettings.Action.ReadersManagerStateChanged(state))
        }
    }

    /**
     * The only entry point for callers. Posting means reduce and mutate run on eventsLoop,
     * whatever thread called.
     */
    override fun action(action: ReaderSettings.Action) {
        eventsLoop.post { actionInternal(action) }
    }

    /**
     * reduce computes the next state inside state.update, and the old and new states are logged
     * together with the action for each update.
     */
    private fun actionInternal(action: ReaderSettings.Action) {
        state.update { oldState ->
            reduce(oldState, action).also { newState ->
                logger.d("State: $oldState -> $newState. Action: $action")
            }
        }
    }

    /**
     * Dispatches on the concrete state to the matching private overload. A State subclass not
     * listed here throws AssertionError, so a new state needs a branch and an overload.
     */
    internal fun reduce(state: ReaderSettings.State, action: ReaderSettings.Action): ReaderSettings.State = when (state) {
        is ReaderSettings.State.Initial -> reduce(state, action)
        is ReaderSettings.State.RequirementsDenied -> reduce(state, action)
        is ReaderSettings.State.Loading -> reduce(state, action)
        is ReaderSettings.State.Readers -> reduce(state, action)
        is ReaderSettings.State.LoadingModels -> reduce(state, action)
        is ReaderSettings.State.SelectModel -> reduce(state, action)
        is ReaderSettings.State.PowerOnReader -> reduce(state, action)
        is ReaderSettings.State.StartPairingMode -> reduce(state, action)
        is ReaderSettings.State.Scanning -> reduce(state, action)
        is ReaderSettings.State.CheckingBondStatus -> reduce(state, action)
        is ReaderSettings.State.Bonding -> reduce(state, action)
        is ReaderSettings.State.AdvertisingStopNeeded -> reduce(state, action)
        is ReaderSettings.State.ConfirmCode -> reduce(state, action)
        is ReaderSettings.State.ConfirmCodeOnReader -> reduce(state, action)
        is ReaderSettings.State.FinalizingBonding -> reduce(state, action)
        is ReaderSettings.State.BondSuccess -> reduce(state, action)
        is ReaderSettings.State.BondFailed -> reduce(state, action)
        is ReaderSettings.State.Invalid -> reduce(state, action)
        else -> throw AssertionError(state)
    }

    /**
     * Only Start leaves Initial for real work. It builds Loading with invalidateIfEmpty false and
     * a new loader, which mutate then starts. Stop and Return go straight to Invalid, and any
     * other action is ignored.
     */
    private fun reduce(initial: ReaderSettings.State.Initial, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Start -> ReaderSettings.State.Loading(false, readersInfoLoaderFactory())
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Invalid.INSTANCE
            else -> initial
        }
    }

    /**
     * Follows the loader's states. Transient loader states keep the same Loading instance. Readers
     * hands the same loader on to the Readers state, so mutate sees a loader in both states and
     * does not restart it.
     */
    private fun reduce(loading: ReaderSettings.State.Loading, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.ReadersInfoLoaderStateChanged -> when (val s = action.state) {
                is ReadersInfoLoader.State.Initial -> loading
                is ReadersInfoLoader.State.CheckingRequirements -> loading
                is ReadersInfoLoader.State.RequirementsDenied ->
                    ReaderSettings.State.RequirementsDenied(s.requirements, loading)
                is ReadersInfoLoader.State.Loading -> loading
                is ReadersInfoLoader.State.Empty -> {
                    // Every Loading built in this class passes false. An empty reader list
                    // therefore goes on to model selection with a new picker, and the loader is
                    // stopped because LoadingModels holds none.
                    if (loading.invalidateIfEmpty)
                        ReaderSettings.State.Invalid.INSTANCE
                    else
                        ReaderSettings.State.LoadingModels(readerModelPickerFactory())
                }
                is ReadersInfoLoader.State.Readers -> ReaderSettings.State.Readers(s.readers, loading.readersInfoLoader)
                is ReadersInfoLoader.State.Forgetting -> loading
                is ReadersInfoLoader.State.Failed -> ReaderSettings.State.Invalid.INSTANCE
                else -> throw AssertionError(s)
            }
            else -> loading
        }
    }

    /**
     * Wraps another state, nextState, while requirements are denied. nextState's helpers stay
     * alive, because each ...OrNull lookup recurses into nextState. Stop ends the flow at once,
     * whatever is wrapped.
     */
    private fun reduce(denied: ReaderSettings.State.RequirementsDenied, action: ReaderSettings.Action): ReaderSettings.State {
        if (action is ReaderSettings.Action.Stop) {
            return ReaderSettings.State.Invalid.INSTANCE
        }

        // Every other action is reduced against the wrapped state. A denial with the same set of
        // requirements returns this same instance. A different set is re-wrapped around the
        // original nextState. For example, denied {A, B} receiving {A} becomes a denial of {A}.
        // Any non-denied result replaces the wrapper outright.
        return reduce(denied.nextState, action).let { state ->
            if (state is ReaderSettings.State.RequirementsDenied) {
                // current nextState isn't allowed -> wrap next failed requirements into a new RequirementsDenied state
                if (state.requirementsDenied.size != denied.requirementsDenied.size || !state.requirementsDenied.containsAll(denied.requirementsDenied)) {
                    // Only the requirement list changes; nextState keeps its helper, so mutate
                    // finds the same helper before and after.
                    ReaderSettings.State.RequirementsDenied(state.requirementsDenied, denied.nextState)
                } else
                    denied
            } else
                state
        }
    }

    /**
     * Shows the stored reader list while keeping the loader that produced it. Loader updates come
     * back through readersInfoObserver.
     */
    private fun reduce(readers: ReaderSettings.State.Readers, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Forget -> {
                // Forgetting is delegated to the loader, and the state stays put. The loader's
                // later Forgetting, Readers or Empty states drive the transition.
                readers.readersInfoLoader.action(ReadersInfoLoader.Action.Forget(action.tag))
                // After a forget, Empty goes to model loading here without any invalidateIfEmpty
                // check, and a new Readers state keeps the same loader.
                readers
            }
            is ReaderSettings.Action.ConnectReader -> ReaderSettings.State.LoadingModels(readerModelPickerFactory())
            is ReaderSettings.Action.ReadersInfoLoaderStateChanged -> when (val s = action.state) {
                is ReadersInfoLoader.State.Initial -> readers
                is ReadersInfoLoader.State.CheckingRequirements -> readers
                is ReadersInfoLoader.State.RequirementsDenied -> ReaderSettings.State.RequirementsDenied(s.requirements, readers)
                is ReadersInfoLoader.State.Loading -> readers
                is ReadersInfoLoader.State.Empty -> ReaderSettings.State.LoadingModels(readerModelPickerFactory())
                is ReadersInfoLoader.State.Readers -> ReaderSettings.State.Readers(s.readers, readers.readersInfoLoader)
                is ReadersInfoLoader.State.Forgetting -> readers
                is ReadersInfoLoader.State.Failed -> ReaderSettings.State.Invalid.INSTANCE
                else -> throw AssertionError(s)
            }
            else -> readers
        }
    }

    /**
     * Waits for the picker. SelectModel reuses the picker instance. Done picks the next screen
     * with isSetupRequired, and a new picker state always stops the loader, since only loading
     * states hold one.
     */
    private fun reduce(models: ReaderSettings.State.LoadingModels, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.ReaderModelPickerStateChanged -> when (val s = action.state) {
                is ReaderModelPicker.State.Initial -> models
                is ReaderModelPicker.State.Loading -> models
                is ReaderModelPicker.State.SelectModel -> ReaderSettings.State.SelectModel(s.availableModels, models.readerModelPicker)
                is ReaderModelPicker.State.Done -> {
                    // Models that need setup go through PowerOnReader and StartPairingMode first.
                    // Others go straight to Scanning with no devices and a new scanner, which
                    // mutate then starts.
                    if (isSetupRequired(s.model))
                        ReaderSettings.State.PowerOnReader(s.model)
                    else
                        ReaderSettings.State.Scanning(s.model, emptyList(), readerScannerFactory(s.model))
                }
                is ReaderModelPicker.State.Failed -> ReaderSettings.State.Invalid.INSTANCE
                else -> throw AssertionError(s)
            }
            else -> models
        }
    }

    /**
     * Same picker handling as LoadingModels, plus the user's choice.
     */
    private fun reduce(model: ReaderSettings.State.SelectModel, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.SelectModel -> {
                // The choice is sent to the picker rather than acted on here. The picker's Done
                // state, coming back through the observer, triggers the transition below.
                model.readerModelPicker.action(ReaderModelPicker.Action.Select(action.model))
                model
            }
            is ReaderSettings.Action.ReaderModelPickerStateChanged -> {
                // A repeated SelectModel keeps the same picker instance, so mutate leaves it
                // observed and running. Leaving for PowerOnReader, Scanning or Invalid stops it.
                when (val s = action.state) {
                    is ReaderModelPicker.State.Initial -> model
                    is ReaderModelPicker.State.Loading -> model
                    is ReaderModelPicker.State.SelectModel -> ReaderSettings.State.SelectModel(s.availableModels, model.readerModelPicker)
                    is ReaderModelPicker.State.Done -> {
                        // The same split as in LoadingModels: the model decides between the setup
                        // screens and direct scanning.
                        if (isSetupRequired(s.model))
                            ReaderSettings.State.PowerOnReader(s.model)
                        else
                            ReaderSettings.State.Scanning(s.model, emptyList(), readerScannerFactory(s.model))
                    }
                    is ReaderModelPicker.State.Failed -> ReaderSettings.State.Invalid.INSTANCE
                    else -> throw AssertionError(s)
                }
            }
            else -> model
        }
    }

    /**
     * First setup screen. It holds no helper, so nothing runs while it is shown. Return goes back
     * to a new model list, and Continue moves to the pairing-mode screen.
     */
    private fun reduce(reader: ReaderSettings.State.PowerOnReader, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.LoadingModels(readerModelPickerFactory())
            is ReaderSettings.Action.Continue -> ReaderSettings.State.StartPairingMode(reader.model)
            else -> reader
        }
    }

    /**
     * Second setup screen. Return goes back one step, and Continue starts scanning with a new
     * scanner for the stored model.
     */
    private fun reduce(mode: ReaderSettings.State.StartPairingMode, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.PowerOnReader(mode.model)
            is ReaderSettings.Action.Continue -> ReaderSettings.State.Scanning(mode.model, emptyList(), readerScannerFactory(mode.model))
            else -> mode
        }
    }

    /**
     * Holds the scanner and the latest device list. The scanner's own states drive most
     * transitions.
     */
    private fun reduce(scanning: ReaderSettings.State.Scanning, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> {
                //  If it's a reader that requires a special settings mode go back to it, otherwise reload the readers
                if (isSetupRequired(scanning.model))
                    // Back to the pairing-mode screen, and the scanner is stopped because that
                    // state holds none.
                    ReaderSettings.State.StartPairingMode(scanning.model)
                else
                    ReaderSettings.State.Loading(false, readersInfoLoaderFactory())
            }
            is ReaderSettings.Action.BondDevice -> {
                // The device choice goes to the scanner as Select(address). Its Done state later
                // carries the chosen device into CheckingBondStatus.
                scanning.readerScanner.action(ReaderScanner.Action.Select(action.address))
                // When the scanner reports Scanning again, the device list is replaced but the
                // scanner instance is kept, so mutate does not restart it.
                scanning
            }
            is ReaderSettings.Action.ReaderScannerStateChanged -> when (val s = action.state) {
                is ReaderScanner.State.Initial -> scanning
                is ReaderScanner.State.CheckingRequirements -> scanning
                is ReaderScanner.State.RequirementsDenied -> ReaderSettings.State.RequirementsDenied(s.requirements, scanning)
                is ReaderScanner.State.InitializingScanner -> scanning
                is ReaderScanner.State.Scanning -> ReaderSettings.State.Scanning(scanning.model, s.devices, scanning.readerScanner)
                is ReaderScanner.State.StoppingScanner -> scanning
                is ReaderScanner.State.VerifyingRequirements -> scanning
                is ReaderScanner.State.Done -> ReaderSettings.State.CheckingBondStatus(scanning.model, s.device)
                is ReaderScanner.State.Failed -> ReaderSettings.State.Scanning(scanning.model, emptyList(), readerScannerFactory(scanning.model))
                else -> throw AssertionError(s)
            }
            else -> scanning
        }
    }

    /**
     * Entered with a scanned device. Only this state observes readersManager, and the manager's
     * next state decides whether bonding is needed.
     */
    private fun reduce(status: ReaderSettings.State.CheckingBondStatus, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Scanning(status.model, emptyList(), readerScannerFactory(status.model))
            is ReaderSettings.Action.ReadersManagerStateChanged -> when (val s = action.state) {
                is ReadersManager.State.HasReaders -> {
                    // A known reader whose tag equals the device address means the device is
                    // already paired, so the flow jumps to BondSuccess. Otherwise, and when the
                    // manager is Empty, a new bonder is built for the model and device.
                    s.readers.firstOrNull { it.tag == status.device.address }?.let { r ->
                        ReaderSettings.State.BondSuccess(r.tag, r.info)
                    } ?: ReaderSettings.State.Bonding(status.model, status.device, readerBonderFactory(status.model, status.device))
                }
                is ReadersManager.State.Empty -> ReaderSettings.State.Bonding(status.model, status.device, readerBonderFactory(status.model, status.device))
                else -> ReaderSettings.State.Invalid.INSTANCE
            }
            else -> status
        }
    }

    /**
     * Bonding, AdvertisingStopNeeded, ConfirmCode, ConfirmCodeOnReader and FinalizingBonding all
     * hand bonder states to onBondingOngoing, so the bonder runs across all five. Return goes back
     * to a new scanner.
     */
    private fun reduce(bonding: ReaderSettings.State.Bonding, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Scanning(bonding.model, emptyList(), readerScannerFactory(bonding.model))
            is ReaderSettings.Action.ReaderBonderStateChanged -> {
                onBondingOngoing(bonding, bonding.model, bonding.device, bonding.readerBonder, action.state)
            }
            else -> bonding
        }
    }

    /**
     * Waits for the user to act on the reader before bonding resumes.
     */
    private fun reduce(needed: ReaderSettings.State.AdvertisingStopNeeded, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Scanning(needed.model, emptyList(), readerScannerFactory(needed.model))
            is ReaderSettings.Action.Continue -> {
                // Continue is forwarded to the bonder, and the screen stays until the bonder
                // reports its next state.
                needed.readerBonder.action(ReaderBonder.Action.ContinueBonding.INSTANCE)
                needed
            }
            is ReaderSettings.Action.ReaderBonderStateChanged -> {
                onBondingOngoing(needed, needed.model, needed.device, needed.readerBonder, action.state)
            }
            else -> needed
        }
    }

    /**
     * Shows a code from the bonder for the user to confirm on the phone.
     */
    private fun reduce(code: ReaderSettings.State.ConfirmCode, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Scanning(code.model, emptyList(), readerScannerFactory(code.model))
            is ReaderSettings.Action.ConfirmCode -> {
                // Confirming is sent to the bonder. The state changes only when the bonder reports
                // progress, success or failure.
                code.readerBonder.action(ReaderBonder.Action.ConfirmCode.INSTANCE)
                code
            }
            is ReaderSettings.Action.ReaderBonderStateChanged -> {
                onBondingOngoing(code, code.model, code.device, code.readerBonder, action.state)
            }
            else -> code
        }
    }

    /**
     * The code is confirmed on the reader itself, so no user action is forwarded. The screen only
     * waits for bonder states.
     */
    private fun reduce(reader: ReaderSettings.State.ConfirmCodeOnReader, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Scanning(reader.model, emptyList(), readerScannerFactory(reader.model))
            is ReaderSettings.Action.ReaderBonderStateChanged -> {
                onBondingOngoing(reader, reader.model, reader.device, reader.readerBonder, action.state)
            }
            else -> reader
        }
    }

    /**
     * Last bonding step. Like the others, a Done or Failed bonder state ends it.
     */
    private fun reduce(bonding: ReaderSettings.State.FinalizingBonding, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Scanning(bonding.model, emptyList(), readerScannerFactory(bonding.model))
            is ReaderSettings.Action.ReaderBonderStateChanged -> {
                onBondingOngoing(bonding, bonding.model, bonding.device, bonding.readerBonder, action.state)
            }
            else -> bonding
        }
    }

    /**
     * Holds no helper. Either action reloads the reader list with a new loader, so the newly
     * bonded reader can show up there.
     */
    private fun reduce(success: ReaderSettings.State.BondSuccess, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Loading(false, readersInfoLoaderFactory())
            is ReaderSettings.Action.Continue -> ReaderSettings.State.Loading(false, readersInfoLoaderFactory())
            else -> success
        }
    }

    /**
     * Holds model and device but no bonder, so the failed bonder has already been stopped. Both
     * actions go back to scanning with a new scanner.
     */
    private fun reduce(failed: ReaderSettings.State.BondFailed, action: ReaderSettings.Action): ReaderSettings.State {
        return when (action) {
            is ReaderSettings.Action.Stop -> ReaderSettings.State.Invalid.INSTANCE
            is ReaderSettings.Action.Return -> ReaderSettings.State.Scanning(failed.model, emptyList(), readerScannerFactory(failed.model))
            is ReaderSettings.Action.Continue -> ReaderSettings.State.Scanning(failed.model, emptyList(), readerScannerFactory(failed.model))
            else -> failed
        }
    }

    /**
     * Invalid is absorbing: every action is ignored, and since it holds no helpers, reaching it
     * stops and detaches all of them.
     */
    private fun reduce(invalid: ReaderSettings.State.Invalid, action: ReaderSettings.Action): ReaderSettings.State {
        return invalid
    }

    /**
     * Maps a bonder state to the matching settings state and passes the same bonder instance on,
     * so mutate keeps it running between bonding screens. Done and Failed produce states without a
     * bonder, which stops it. Unlisted bonder states return the current state unchanged.
     */
    private fun onBondingOngoing(state: ReaderSettings.State, model: ReaderModel, device: Device, bonder: ReaderBonder, bonderState: ReaderBonder.State): ReaderSettings.State {
        return when (bonderState) {
            is ReaderBonder.State.Connecting -> ReaderSettings.State.Bonding(model, device, bonder)
            is ReaderBonder.State.ConfirmCode -> ReaderSettings.State.ConfirmCode(bonderState.code, model, device, bonder)
            is ReaderBonder.State.ConfirmCodeOnReader -> ReaderSettings.State.ConfirmCodeOnReader(bonderState.code, model, device, bonder)
            is ReaderBonder.State.AdvertisingStopNeeded -> ReaderSettings.State.AdvertisingStopNeeded(model, device, bonder)
            is ReaderBonder.State.Finalizing -> ReaderSettings.State.FinalizingBonding(model, device, bonder)
            is ReaderBonder.State.Done -> ReaderSettings.State.BondSuccess(bonderState.tag, bonderState.info)
            is ReaderBonder.State.Failed -> ReaderSettings.State.BondFailed(bonderState.error, model, device)
            else -> state
        }
    }

    /**
     * Runs on every transition the state holder reports. For each helper kind it compares the
     * helper held by the old and new states, then reports the pair to analytics after all helpers
     * are adjusted.
     */
    internal fun mutate(oldState: ReaderSettings.State, newState: ReaderSettings.State) {
        mutateReadersInfoLoader(readersInfoLoaderOrNull(oldState), readersInfoLoaderOrNull(newState))
        mutateReaderModelPicker(readerModelPickerOrNull(oldState), readerModelPickerOrNull(newState))
        mutateReaderScanner(readerScannerOrNull(oldState), readerScannerOrNull(newState))
        mutateReaderBonder(readerBonderOrNull(oldState), readerBonderOrNull(newState))
        mutateReadersManager(readersManagerOrNull(oldState), readersManagerOrNull(newState))

        reporter.report(oldState, newState)
    }

    /**
     * Compares only null-ness, so a loader carried from Loading to Readers stays attached. The
     * observer is removed before Stop, so states the loader emits while stopping do not reach the
     * reducer.
     */
    private fun mutateReadersInfoLoader(oldLoader: ReadersInfoLoader?, newLoader: ReadersInfoLoader?) {
        if (oldLoader != null && newLoader == null) {
            oldLoader.state.removeObserver(readersInfoObserver)
            oldLoader.action(ReadersInfoLoader.Action.Stop.INSTANCE)
        }

        if (oldLoader == null && newLoader != null) {
            newLoader.state.addObserver(readersInfoObserver, eventsLoop)
            newLoader.action(ReadersInfoLoader.Action.Start.INSTANCE)
        }
    }

    /**
     * Same null-ness rule as the loader: SelectModel to SelectModel keeps the picker, and leaving
     * both picker states stops it.
     */
    private fun mutateReaderModelPicker(oldPicker: ReaderModelPicker?, newPicker: ReaderModelPicker?) {
        if (oldPicker != null && newPicker == null) {
            oldPicker.state.removeObserver(readerModelPickerObserver)

            // We stop the model picker if model has been selected or loading of models has been cancelled
            oldPicker.action(ReaderModelPicker.Action.Stop.INSTANCE)
        }

        // A picker is started only after its observer is attached.
        if (oldPicker == null && newPicker != null) {
            newPicker.state.addObserver(readerModelPickerObserver, eventsLoop)
            newPicker.action(ReaderModelPicker.Action.Start.INSTANCE)
        }
    }

    /**
     * Compares instances, not null-ness, because Scanning can follow Scanning with a new scanner.
     * For example, after a scanner failure the old one is detached and stopped and the new one
     * attached and started. A device-list update keeps the instance and does neither.
     */
    private fun mutateReaderScanner(oldScanner: ReaderScanner?, newScanner: ReaderScanner?) {
        if (oldScanner != null && (newScanner == null || oldScanner !== newScanner)) {
            oldScanner.state.removeObserver(readersScannerObserver)
            oldScanner.action(ReaderScanner.Action.Stop.INSTANCE)
        }

        if (newScanner != null && (oldScanner == null || oldScanner !== newScanner)) {
            newScanner.state.addObserver(readersScannerObserver, eventsLoop)
            newScanner.action(ReaderScanner.Action.Start.INSTANCE)
        }
    }

    /**
     * Null-ness comparison again. The bonder moves unchanged across the five bonding states, so it
     * is started once on entering Bonding and stopped once on leaving them all.
     */
    private fun mutateReaderBonder(oldBonder: ReaderBonder?, newBonder: ReaderBonder?) {
        if (oldBonder != null && newBonder == null) {
            oldBonder.state.removeObserver(readerBonderObserver)
            oldBonder.action(ReaderBonder.Action.Stop.INSTANCE)
        }

        if (oldBonder == null && newBonder != null) {
            newBonder.state.addObserver(readerBonderObserver, eventsLoop)
            newBonder.action(ReaderBonder.Action.Start.INSTANCE)
        }
    }

    /**
     * The shared manager is only attached and detached, never started or stopped, because its
     * lifetime is not owned here.
     */
    private fun mutateReadersManager(oldManager: ReadersManager?, newManager: ReadersManager?) {
        if (oldManager != null && newManager == null) {
            oldManager.state.removeObserver(readersManagerObserver)
        }

        if (oldManager == null && newManager != null) {
            newManager.state.addObserver(readersManagerObserver, eventsLoop)
        }
    }

    /**
     * Recurses through RequirementsDenied, so a wrapped state keeps its loader, and wrapping or
     * unwrapping does not restart it.
     */
    private fun readersInfoLoaderOrNull(state: ReaderSettings.State?): ReadersInfoLoader? {
        return when (state) {
            is ReaderSettings.State.RequirementsDenied -> readersInfoLoaderOrNull(state.nextState)
            is ReaderSettings.State.Loading -> state.readersInfoLoader
            is ReaderSettings.State.Readers -> state.readersInfoLoader
            else -> null
        }
    }

    /**
     * Same recursion for the picker: only LoadingModels and SelectModel hold one, directly or when
     * wrapped.
     */
    private fun readerModelPickerOrNull(state: ReaderSettings.State?): ReaderModelPicker? {
        return when (state) {
            is ReaderSettings.State.RequirementsDenied -> readerModelPickerOrNull(state.nextState)
            is ReaderSettings.State.LoadingModels -> state.readerModelPicker
            is ReaderSettings.State.SelectModel -> state.readerModelPicker
            else -> null
        }
    }

    /**
     * Scanning is the only state that holds a scanner.
     */
    private fun readerScannerOrNull(state: ReaderSettings.State?): ReaderScanner? {
        return when (state) {
            is ReaderSettings.State.RequirementsDenied -> readerScannerOrNull(state.nextState)
            is ReaderSettings.State.Scanning -> state.readerScanner
            else -> null
        }
    }

    /**
     * The five bonding-progress states share one bonder. CheckingBondStatus, BondSuccess and
     * BondFailed hold none.
     */
    private fun readerBonderOrNull(state: ReaderSettings.State?): ReaderBonder? {
        return when (state) {
            is ReaderSettings.State.RequirementsDenied -> readerBonderOrNull(state.nextState)
            is ReaderSettings.State.Bonding -> state.readerBonder
            is ReaderSettings.State.AdvertisingStopNeeded -> state.readerBonder
            is ReaderSettings.State.ConfirmCode -> state.readerBonder
            is ReaderSettings.State.ConfirmCodeOnReader -> state.readerBonder
            is ReaderSettings.State.FinalizingBonding -> state.readerBonder
            else -> null
        }
    }

    /**
     * No recursion through RequirementsDenied, and only CheckingBondStatus returns the manager, so
     * it is observed only during that state.
     */
    private fun readersManagerOrNull(state: ReaderSettings.State?): ReadersManager? {
        return when (state) {
            is ReaderSettings.State.CheckingBondStatus -> readersManager
            else -> null
        }
    }

    /**
     * Chooses whether setup screens come before scanning. Three models need them and one does not.
     * DatecsTouchV1 throws AssertionError, so it must never reach model selection here.
     */
    private fun isSetupRequired(model: ReaderModel): Boolean {
        return when (model) {
            ReaderModel.DatecsV1, ReaderModel.Miura, ReaderModel.MiuraContactless -> true
            ReaderModel.DatecsV2 -> false
            ReaderModel.DatecsTouchV1 -> throw AssertionError()
        }
    }
}
