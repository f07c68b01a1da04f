/*
 * Runs a Bluetooth scan for one reader model as a state machine. Each action is reduced by a
 * reduce overload chosen by the current state, and the result is applied through MutableState.
 * MutableState passes every transition to mutate, which carries out the side effects: it starts
 * the scanner thread, closes the scanner, schedules and cancels the verification timeout, and adds
 * or removes the requirements observer. The scanner thread calls actionInternal directly instead
 * of posting, and its finally block always reports ScannerThreadStopped, which is what ends every
 * stopping path.
 */
package com.zalsavel.payments.android.readers.pairing

import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.readers.manager.ReadersManagerKt
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.thread.MonitoredThreads
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.ScanEventType
import com.zalsavel.payments.android.bluetooth.ScanResult
import com.zalsavel.payments.android.readers.core.RequirementsChecker
import com.zalsavel.payments.android.readers.pairing.ReaderScanner.State.CheckingRequirements
import com.zalsavel.payments.android.readers.pairing.ReaderScanner.State.Done
import com.zalsavel.payments.android.readers.pairing.ReaderScanner.State.Failed
import com.zalsavel.payments.android.readers.pairing.ReaderScanner.State.InitializingScanner
import com.zalsavel.payments.android.readers.pairing.ReaderScanner.State.RequirementsDenied
import com.zalsavel.payments.android.readers.pairing.ReaderScanner.State.Scanning
import com.zalsavel.payments.android.readers.pairing.ReaderScanner.State.StoppingScanner
import com.zalsavel.payments.android.readers.pairing.ReaderScanner.State.VerifyingRequirements
import com.zalsavel.payments.android.readers.vendors.datecs.AdvertData

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class ReaderScannerImpl @JvmOverloads constructor(
    private val requirementsChecker: RequirementsChecker,
    private val bluetooth: Bluetooth,
    private val configuration: ReaderScannerConfiguration,
    private val threadFactory: MonitoredThreads = MonitoredThreads,
    private val eventsLoop: EventsLoop = ReadersManagerKt.getReaders(EventsLoop.Companion),
    initialState: ReaderScanner.State = ReaderScanner.State.Initial.INSTANCE
) : ReaderScanner {

    /**
     * The same tag names the logger, the scanner thread and the timeout scheduled on eventsLoop,
     * so eventsLoop.cancel(tag) can only find that timeout if this value stays unchanged.
     */
    private val tag = "${configuration.readerModel}-${hashCode()}"
    private val logger = ReaderScannerKt.getReaderScanner(Log).get(tag)

    /**
     * mutate is registered as the transition callback here, so side effects depend on every change
     * going through state.update.
     */
    private val state = MutableState.create<ReaderScanner.State>(
        initialState, this::mutate
    )
    override fun getState(): com.zalsavel.android.commons.state.State<ReaderScanner.State> = state

    /**
     * Outside callers only post, so their own thread never runs reduce.
     */
    override fun action(action: ReaderScanner.Action) {
        eventsLoop.post {
            actionInternal(action)
        }
    }

    /**
     * reduce runs inside state.update with the current state. The log line is written for every
     * reduced result, including results that leave the state as it was.
     */
    private fun actionInternal(action: ReaderScanner.Action): Boolean = state.update { oldState ->
        reduce(oldState, action).also { newState -> logger.d("State: $oldState -> $newState. Action: $action") }
    }

    /**
     * Any State subtype not listed here ends in an AssertionError instead of a transition.
     */
    private fun reduce(state: ReaderScanner.State, action: ReaderScanner.Action): ReaderScanner.State =
        when (state) {
            is ReaderScanner.State.Initial -> reduce(state, action)
            is ReaderScanner.State.CheckingRequirements -> reduce(state, action)
            is ReaderScanner.State.RequirementsDenied -> reduce(state, action)
            is ReaderScanner.State.InitializingScanner -> reduce(state, action)
            is ReaderScanner.State.Scanning -> reduce(state, action)
            is ReaderScanner.State.StoppingScanner -> reduce(state, action)
            is ReaderScanner.State.VerifyingRequirements -> reduce(state, action)
            is ReaderScanner.State.Done -> reduce(state, action)
            is ReaderScanner.State.Failed -> reduce(state, action)
            else -> throw AssertionError(state)
        }

    /**
     * Nothing has been started yet, so Stop goes straight to the terminal Failed(Cancelled), and
     * any internal action is an InvalidActionError.
     */
    private fun reduce(
        initial: ReaderScanner.State.Initial,
        action: ReaderScanner.Action
    ): ReaderScanner.State = when (action) {
        is ReaderScanner.Action.Start -> CheckingRequirements.INSTANCE
        is ReaderScanner.Action.Stop -> Failed(ReaderScanner.Error.Cancelled)
        else -> throw InvalidActionError(initial, action)
    }

    /**
     * A grant moves to InitializingScanner, and entering that state is what makes mutate start the
     * scanner thread.
     */
    private fun reduce(
        requirements: ReaderScanner.State.CheckingRequirements,
        action: ReaderScanner.Action
    ) = when (action) {
        is ReaderScanner.Action.Stop -> Failed(ReaderScanner.Error.Cancelled)
        is ReaderScanner.Action.Internal.RequirementsGranted -> InitializingScanner.INSTANCE
        is ReaderScanner.Action.Internal.RequirementsDenied -> RequirementsDenied(action.requirements)
        else -> throw InvalidActionError(requirements, action)
    }


    /**
     * Reduces exactly like CheckingRequirements. A repeated denial builds a new RequirementsDenied
     * that carries the latest requirements.
     */
    private fun reduce(
        denied: ReaderScanner.State.RequirementsDenied,
        action: ReaderScanner.Action
    ) = when (action) {
        is ReaderScanner.Action.Stop -> Failed(ReaderScanner.Error.Cancelled)
        is ReaderScanner.Action.Internal.RequirementsGranted -> InitializingScanner.INSTANCE
        is ReaderScanner.Action.Internal.RequirementsDenied -> RequirementsDenied(action.requirements)
        else -> throw InvalidActionError(denied, action)
    }


    /**
     * The thread may already be running here, so Stop and denial are wrapped in StoppingScanner,
     * which waits for the thread to end before reaching the wrapped state. ScannerThreadStopped
     * means the thread ended without a scanner, and the machine then moves to
     * VerifyingRequirements.
     */
    private fun reduce(
        scanner: ReaderScanner.State.InitializingScanner,
        action: ReaderScanner.Action
    ) = when (action) {
        is ReaderScanner.Action.Stop -> StoppingScanner(Failed(ReaderScanner.Error.Cancelled))
        is ReaderScanner.Action.Internal.ScannerStarted -> Scanning(emptyList(), action.scanner)
        is ReaderScanner.Action.Internal.ScannerThreadStopped -> VerifyingRequirements.INSTANCE
        is ReaderScanner.Action.Internal.RequirementsGranted -> scanner
        is ReaderScanner.Action.Internal.RequirementsDenied -> StoppingScanner(
            RequirementsDenied(
                action.requirements
            )
        )
        else -> throw InvalidActionError(scanner, action)
    }

    /**
     * DeviceLost builds its Device with powerOn false, which has no effect because onDeviceLost
     * compares only addresses. A thread that stops while scanning leads to VerifyingRequirements,
     * as it does in InitializingScanner.
     */
    private fun reduce(scanning: ReaderScanner.State.Scanning, action: ReaderScanner.Action) = when (action) {
        is ReaderScanner.Action.Stop -> StoppingScanner(Failed(ReaderScanner.Error.Cancelled))
        is ReaderScanner.Action.Select -> {
            // Select matches action.tag against device addresses, so the tag must be a scanned
            // address.
            val device = scanning.devices.find { it.address == action.tag }
            if (device != null) {
                StoppingScanner(Done(device))
            } else {
                // An unknown address leaves the state unchanged instead of failing.
                scanning
            }
        }
        is ReaderScanner.Action.Internal.DeviceFound -> scanning.onDeviceFound(
            action.scanResult.toDevice(action.isPowerOn)
        )
        is ReaderScanner.Action.Internal.DeviceLost -> scanning.onDeviceLost(
            action.scanResult.toDevice(false)
        )
        is ReaderScanner.Action.Internal.ScannerThreadStopped -> VerifyingRequirements.INSTANCE
        is ReaderScanner.Action.Internal.RequirementsGranted -> scanning
        is ReaderScanner.Action.Internal.RequirementsDenied -> StoppingScanner(
            RequirementsDenied(action.requirements)
        )
        else -> throw InvalidActionError(scanning, action)
    }


    /**
     * StoppingScanner absorbs every event until ScannerThreadStopped and then moves to nextState.
     * Stop replaces a pending Done or RequirementsDenied with Failed(Cancelled) and keeps a target
     * that is already Failed. Example: Select gives StoppingScanner(Done(d)), Stop changes it to
     * StoppingScanner(Failed(Cancelled)), and the end of the thread then gives Failed(Cancelled).
     */
    private fun reduce(
        scanner: ReaderScanner.State.StoppingScanner,
        action: ReaderScanner.Action
    ) = when (action) {
        is ReaderScanner.Action.Stop -> if (scanner.nextState !is Failed) StoppingScanner(
            Failed(ReaderScanner.Error.Cancelled)
        ) else scanner
        is ReaderScanner.Action.Internal.ScannerThreadStopped -> scanner.nextState
        is ReaderScanner.Action.Internal.ScannerStarted -> scanner
        is ReaderScanner.Action.Internal.RequirementsGranted -> scanner
        is ReaderScanner.Action.Internal.RequirementsDenied -> scanner
        is ReaderScanner.Action.Internal.DeviceFound -> scanner
        is ReaderScanner.Action.Internal.DeviceLost -> scanner
        else -> throw InvalidActionError(scanner, action)
    }

    /**
     * This state is entered after the scanner thread ends on its own. Grants and device events are
     * ignored here, so the machine leaves only on Stop, a denial, or the timeout scheduled in
     * mutate, which gives Failed(Error.Failed).
     */
    private fun reduce(
        requirements: ReaderScanner.State.VerifyingRequirements,
        action: ReaderScanner.Action
    ) = when (action) {
        is ReaderScanner.Action.Stop -> Failed(ReaderScanner.Error.Cancelled)
        is ReaderScanner.Action.Internal.RequirementsVerificationTimeout -> Failed(
            ReaderScanner.Error.Failed
        )
        is ReaderScanner.Action.Internal.RequirementsGranted -> requirements
        is ReaderScanner.Action.Internal.RequirementsDenied -> RequirementsDenied(action.requirements)
        is ReaderScanner.Action.Internal.DeviceFound -> requirements
        is ReaderScanner.Action.Internal.DeviceLost -> requirements
        else -> throw InvalidActionError(requirements, action)
    }


    /**
     * Terminal state: every action, Stop included, returns the same Done.
     */
    private fun reduce(
        done: ReaderScanner.State.Done,
        action: ReaderScanner.Action
    ): ReaderScanner.State = done

    /**
     * Terminal state: every action returns the same Failed.
     */
    private fun reduce(
        failed: ReaderScanner.State.Failed,
        action: ReaderScanner.Action
    ): ReaderScanner.State = failed

    /**
     * Works on a copy, so the current Scanning state's list is never changed.
     */
    private fun ReaderScanner.State.Scanning.onDeviceFound(device: Device): ReaderScanner.State.Scanning {
        val devices = this.devices.toMutableList()
        val i = devices.indexOfFirst { it.address == device.address }
        if (i != -1) {
            val old = devices[i]
            // A device seen again with the same power flag returns this unchanged, so a new rssi
            // or name for it is dropped. Example: with [A(on)], A(on) returns this, A(off)
            // replaces A at index 0, and B is appended.
            if (old.isPowerOn == device.isPowerOn) {
                return this
            } else {
                devices[i] = device
            }
        } else {
            devices.add(device)
        }
        return Scanning(devices, scanner)
    }

    private fun ReaderScanner.State.Scanning.onDeviceLost(device: Device): ReaderScanner.State.Scanning {
        val result = this.devices.filter { it.address != device.address }
        // No device matched the address, so the same instance is returned.
        if (devices.size == result.size) {
            return this
        }
        return Scanning(result, scanner)
    }

    /**
     * Each side effect fires only on an edge, comparing old and new state, so staying in a state
     * never repeats it.
     */
    internal fun mutate(state: ReaderScanner.State, newState: ReaderScanner.State) {
        // Only entry into InitializingScanner starts a thread. A grant received while initializing
        // returns the same state and does not start a second one.
        if (state !is ReaderScanner.State.InitializingScanner && newState is ReaderScanner.State.InitializingScanner) {
            threadFactory.thread(name = "readers-scanner-$tag", block = {
                doScan()
            }).also {
                it.start()
            }
        }

        // Leaving Scanning for any state closes its scanner. doScan's use block also closes the
        // scanner when its loop ends.
        if (state is ReaderScanner.State.Scanning && newState !is ReaderScanner.State.Scanning) {
            state.scanner.close()
        }

        val wasVerifying = state is ReaderScanner.State.VerifyingRequirements
        if (!wasVerifying && newState is ReaderScanner.State.VerifyingRequirements) {
            // The timeout is an action that only VerifyingRequirements accepts. Other non-terminal
            // states would throw InvalidActionError for it, which is why the cancel below is
            // needed.
            eventsLoop.schedule(tag, ReaderScannerKt.CHECK_BLUETOOTH_TIMEOUT_MS, TimeUnit.MILLISECONDS) {
                actionInternal(ReaderScanner.Action.Internal.RequirementsVerificationTimeout.INSTANCE)
            }
        }
        if (wasVerifying && newState !is ReaderScanner.State.VerifyingRequirements) {
            eventsLoop.cancel(tag)
        }

        // The observer is attached with eventsLoop, and the states that listen are
        // CheckingRequirements, RequirementsDenied, InitializingScanner, Scanning and
        // VerifyingRequirements.
        if (!state.listenToRequirementsChecker && newState.listenToRequirementsChecker) {
            requirementsChecker.state.addObserver(requirementsCheckerObserver, eventsLoop)
        }
        // Leaving those states detaches the observer, so StoppingScanner and the terminal states
        // get no further requirement updates.
        if (state.listenToRequirementsChecker && !newState.listenToRequirementsChecker) {
            requirementsChecker.state.removeObserver(requirementsCheckerObserver)
        }
    }

    private val ReaderScanner.State.listenToRequirementsChecker: Boolean
        get() = when (this) {
            is ReaderScanner.State.Initial -> false
            is ReaderScanner.State.CheckingRequirements,
            is ReaderScanner.State.RequirementsDenied,
            is ReaderScanner.State.InitializingScanner,
            is ReaderScanner.State.Scanning -> true
            is ReaderScanner.State.StoppingScanner -> false
            is ReaderScanner.State.VerifyingRequirements -> true
            is ReaderScanner.State.Done,
            is ReaderScanner.State.Failed -> false
            else -> throw AssertionError(this)
        }

    /**
     * Only Granted and Denied produce actions. Any other checker state is ignored.
     */
    private val requirementsCheckerObserver: StateObserver<RequirementsChecker.State> =
        object : StateObserver<RequirementsChecker.State> {
            override fun onNext(state: RequirementsChecker.State) {
                if (state is RequirementsChecker.State.Granted) {
                    actionInternal(ReaderScanner.Action.Internal.RequirementsGranted.INSTANCE)
                } else if (state is RequirementsChecker.State.Denied) {
                    actionInternal(ReaderScanner.Action.Internal.RequirementsDenied(state.requirements))
                }
            }

        }

    /**
     * Runs on the thread started by mutate, and every result is fed back through actionInternal.
     */
    private fun doScan() {
        logger.d("Starting scanner thread")
        try {
            // use closes the scanner on every exit from this block, whether the loop finishes or
            // an error is thrown.
            bluetooth.scan(configuration.scannerSettings).use { scanner ->
                if (actionInternal(ReaderScanner.Action.Internal.ScannerStarted(scanner))) {
                    // The sequence ends when scanner.next() returns null. Events for other models
                    // are filtered out, and every event type other than DeviceFound becomes
                    // DeviceLost. The loop runs only when the ScannerStarted update returns true.
                    generateSequence { scanner.next() }
                        .filter { configuration.isDesiredModel(it.item) }
                        .map {
                            when (it.type) {
                                ScanEventType.DeviceFound -> ReaderScanner.Action.Internal.DeviceFound(
                                    it.item,
                                    configuration.isPowerOn(it.item)
                                )
                                else -> ReaderScanner.Action.Internal.DeviceLost(
                                    it.item
                                )
                            }
                        }
                        .forEach { actionInternal(it) }
                }
            }
        } catch (e: SecurityException) {
            // Only SecurityException, IOException and TimeoutException are caught and logged. Any
            // other throwable propagates after finally has run.
            logger.e("Scanning error", e)
        } catch (e: IOException) {
            logger.e("Scanning error", e)
        } catch (e: TimeoutException) {
            logger.e("Scanning error", e)
        } finally {
            // Always sent, even after an error. It moves StoppingScanner to its target, and
            // InitializingScanner or Scanning to VerifyingRequirements.
            actionInternal(ReaderScanner.Action.Internal.ScannerThreadStopped.INSTANCE)
            logger.d("Scanner thread stopped")
        }
    }

    /**
     * A null name gives empty name and shortName. shortName drops a leading "zalsaVel " if present.
     */
    private fun ScanResult.toDevice(powerOn: Boolean) = Device(
        name = name ?: "",
        color = AdvertData.COMPANION.wrap(manufacturerData).color,
        shortName = name?.removePrefix("zalsaVel ") ?: "",
        address = address,
        rssi = rssi,
        isPowerOn = powerOn
    )

    /**
     * Thrown from reduce inside state.update, so it reaches whichever caller ran actionInternal:
     * an eventsLoop task, the observer, or the scanner thread.
     */
    private class InvalidActionError(
        state: ReaderScanner.State,
        action: ReaderScanner.Action
    ) :
        AssertionError(
            "Invalid action $action in state $state"
        )

}
