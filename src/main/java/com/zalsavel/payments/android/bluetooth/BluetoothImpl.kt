/*
 * Keeps one Bluetooth state machine and a per-address cache of classic and BLE peripherals, and
 * passes Android Bluetooth broadcasts on to them. Callers and broadcast callbacks turn events into
 * BluetoothController actions; action runs them through the reduce overloads inside
 * mutableState.update, and every transition is logged. Scans, bonds and connections are made to
 * wait for one another by nesting the state to enter afterwards as a nextState inside Bonding,
 * Connecting and the two Stopping states. mutate watches transitions into and out of Stopped to
 * register or unregister the broadcast receiver. The peripherals map is guarded by lock and never
 * holds a classic and a BLE peripheral under the same MAC address.
 */
package com.zalsavel.payments.android.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.AndroidVersion
import com.zalsavel.android.commons.util.BluetoothInfo
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.android.commons.util.PlatformVersion
import com.zalsavel.payments.android.bluetooth.ble.BlePeripheral
import com.zalsavel.payments.android.bluetooth.ble.BleScanner14Impl
import com.zalsavel.payments.android.bluetooth.ble.BleScanner21Impl
import com.zalsavel.payments.android.bluetooth.classic.CharacteristicsFactoryImpl
import com.zalsavel.payments.android.bluetooth.classic.ClassicBluetoothScannerHelperImpl
import com.zalsavel.payments.android.bluetooth.classic.ClassicPeripheral
import com.zalsavel.payments.android.bluetooth.classic.ServiceFactoryImpl
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Acts as both the controller that callers drive and the broadcast callbacks target, so one object
 * owns the state, the scanners and the peripheral cache.
 */
@Suppress("LocalVariableName")
class BluetoothImpl(private val context: Context,
                    private val platformVersion: PlatformVersion,
                    private val bluetoothInfo: BluetoothInfo,
                    private val receiver: BluetoothBroadcastsReceiver,
                    loop: EventsLoop = Bluetooth.Companion.INSTANCE.eventsLoop) : BluetoothBroadcastsCallbacks, BluetoothController {
    /**
     * Starts in Stopped, so nothing is registered until start() sends Resume. mutate is handed in
     * as the callback that receives the old and new states.
     */
    private val mutableState: MutableState<Bluetooth.State> = MutableState.create(Bluetooth.State.Stopped.INSTANCE, ::mutate)

    /**
     * Returns the same object typed as the read-only State, so callers can observe transitions but
     * only action can change them.
     */
    override fun getState(): com.zalsavel.android.commons.state.State<Bluetooth.State> = mutableState
    /**
     * Guards only the peripherals map; state transitions go through mutableState.update and do not
     * take this lock.
     */
    private val lock: ReentrantLock = ReentrantLock()
    /**
     * Keyed by MAC address and shared by classic and BLE peripherals, so each address maps to at
     * most one peripheral of one kind.
     */
    private val peripherals = mutableMapOf<String, Peripheral>()
    /**
     * Low Energy scanner, also handed to every BlePeripheral created here.
     */
    private val scanner: BluetoothScannerHelper
    /**
     * Classic scanner; it receives device-found and scan-finished broadcasts through the callbacks
     * below.
     */
    private val classicScanner: BluetoothScannerHelper

    init {
        // Picks the BLE scanner by the running SDK: BleScanner14Impl below Lollipop,
        // BleScanner21Impl from Lollipop on, both sharing the given events loop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanner = BleScanner14Impl(this, loop)
        } else {
            scanner = BleScanner21Impl(this, loop)
        }
        classicScanner = ClassicBluetoothScannerHelperImpl(this, loop)
    }

    /**
     * Chooses the peripheral kind from the device's reported type; DEVICE_TYPE_DUAL and
     * DEVICE_TYPE_UNKNOWN are rejected with a RuntimeException rather than guessed.
     */
    override fun peripheral(device: BluetoothDevice): Peripheral =
            when (device.type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> peripheralClassic(device)
                BluetoothDevice.DEVICE_TYPE_LE -> peripheralBle(device)
                else -> throw RuntimeException("Unsupported device type: ${device.type}")
            }

    /**
     * Same dispatch for a caller-supplied type constant; the address-based builders look the
     * device up through bluetoothInfo and fail if it is not found.
     */
    override fun peripheral(address: String, type: Int): Peripheral =
            when (type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> peripheralClassic(address)
                BluetoothDevice.DEVICE_TYPE_LE -> peripheralBle(address)
                else -> throw RuntimeException("Unsupported device type: $type")
            }

    /**
     * checkSelfPermission is only reached on Marshmallow or later, but the guard goes through
     * platformVersion, which lint cannot follow, hence the suppression.
     */
    @SuppressLint("NewApi")
    override fun scan(settings: ScannerSettings): BluetoothScanner {
        // Android 10 and later require fine location. Marshmallow up to Android 9 accepts either
        // coarse or fine. Earlier versions skip the check entirely. A missing permission throws
        // SecurityException before any scanner is created.
        if (platformVersion.isAtLeast(AndroidVersion.Android10)) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("Need ${Manifest.permission.ACCESS_FINE_LOCATION} permission for this action")
            }
        } else if (platformVersion.isAtLeast(AndroidVersion.Marshmallow)) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("Need ${Manifest.permission.ACCESS_COARSE_LOCATION} or ${Manifest.permission.ACCESS_FINE_LOCATION} permission for this action")
            }
        }

        // The when has no else branch, so the compiler requires these two cases to cover every
        // ScannerType.
        return when (settings.type) {
            ScannerType.Classic -> classicScanner.newScanner(settings)
            ScannerType.LowEnergy -> scanner.newScanner(settings)
        }
    }

    /**
     * Only classic peripherals can bond, with the caller's timeout. A BlePeripheral or any other
     * implementation gets BondResult.Failed straight away, with no bonding attempt.
     */
    override fun bondWith(peripheral: Peripheral,
                          timeout: Long,
                          unit: TimeUnit): BondResult =
            when (peripheral) {
                is ClassicPeripheral -> peripheral.bond(timeout, unit)
                is BlePeripheral -> BondResult.Failed
                else -> BondResult.Failed
            }


    override fun onServicesDiscovered(address: String) {
        // The map lookup happens under the lock, but the peripheral is called after the lock is
        // released. Unknown addresses and BLE entries fall out as null through the safe cast and
        // are ignored.
        lock.withLock { peripherals[address] as? ClassicPeripheral }?.onServicesDiscovered()
    }

    override fun onLinkStateChanged(address: String,
                                    linkState: Int) {

        // Link state changes reach only classic peripherals cached under this address, and are
        // delivered outside the lock in the same way.
        lock.withLock { peripherals[address] as? ClassicPeripheral }?.onLinkStateChanged(linkState)
    }

    override fun onDeviceFound(device: BluetoothDevice,
                               name: String?,
                               rssi: Short?) {

        // The broadcast name is not used, and a missing RSSI is passed on as 0.
        classicScanner.onDeviceFound(device, rssi ?: 0)
    }

    override fun onBondStateChanged(address: String,
                                    bondState: Int) {

        // Bond state changes go through the state machine, and only the Bonding reducer forwards
        // them, to the lock of the matching address.
        action(BluetoothController.Action.BondState(address, bondState))
    }

    override fun onScanFinished() {
        // The discovery-finished broadcast ends the classic scan on the scanner side; the
        // StopClassicScan action is not sent from here.
        classicScanner.onScanStopped()
    }

    override fun onBluetoothTurningOff() {
        action(BluetoothController.Action.TurnOff.INSTANCE)
    }

    override fun onBluetoothTurningOn() {
        action(BluetoothController.Action.TurnOn.INSTANCE)
    }

    /**
     * Resume leaves Stopped and lands in Working or Disabled depending on whether the adapter is
     * currently enabled.
     */
    override fun start() {
        action(BluetoothController.Action.Resume.INSTANCE)
    }

    override fun stop() {
        // Pause drops any pending work and, through mutate, unregisters the receiver once Stopped
        // is reached.
        action(BluetoothController.Action.Pause.INSTANCE)
    }

    override fun action(action: BluetoothController.Action) {
        // update passes in the current state and stores whatever reduce returns. Reducers may
        // cause side effects, such as the Bonding state calling its lock, so an action should be
        // sent once per event.
        mutableState.update {
            val newState = reduce(it, action)
            BluetoothKt.getBluetooth(Log).d("State: $it -> ${newState}. Action: $action")
            newState
        }
    }

    /**
     * Dispatches on the concrete state to the matching private overload. A state subtype with no
     * overload here fails with AssertionError instead of being silently kept.
     */
    internal fun reduce(state: Bluetooth.State, action: BluetoothController.Action): Bluetooth.State =
            when (state) {
                is Bluetooth.State.Disabled -> reduce(state, action)
                is Bluetooth.State.Stopped -> reduce(state, action)
                is Bluetooth.State.Working -> reduce(state, action)
                is Bluetooth.State.Bonding -> reduce(state, action)
                is Bluetooth.State.LowEnergyScanning -> reduce(state, action)
                is Bluetooth.State.ClassicScanning -> reduce(state, action)
                is Bluetooth.State.StoppingLowEnergyScan -> reduce(state, action)
                is Bluetooth.State.StoppingClassicScan -> reduce(state, action)
                is Bluetooth.State.Connecting -> reduce(state, action)
                else -> throw AssertionError(state)
            }

    /**
     * While the adapter is off, only TurnOn (to Working) and Pause (to Stopped) matter; Resume,
     * scans, bonds and connects are dropped, not queued.
     */
    private fun reduce(disabled: Bluetooth.State.Disabled, action: BluetoothController.Action) =
            when (action) {
                is BluetoothController.Action.TurnOn -> Bluetooth.State.Working.INSTANCE

                is BluetoothController.Action.Pause -> Bluetooth.State.Stopped.INSTANCE

                else -> disabled
            }

    /**
     * Only Resume leaves Stopped. For example, start() with the adapter off gives Disabled, and a
     * later onBluetoothTurningOn gives Working.
     */
    private fun reduce(stopped: Bluetooth.State.Stopped, action: BluetoothController.Action) =
            when (action) {
                is BluetoothController.Action.Resume -> if (bluetoothInfo.isEnabled) Bluetooth.State.Working.INSTANCE else Bluetooth.State.Disabled.INSTANCE

                else -> stopped
            }

    /**
     * Idle state from which scans, bonds and connections begin. A Bond starts Bonding(address,
     * lock, Working), so the machine returns to Working once bonded. Stop, completion and repeated
     * power actions are no-ops here. An action type not listed throws AssertionError.
     */
    private fun reduce(working: Bluetooth.State.Working, action: BluetoothController.Action): Bluetooth.State =
            when (action) {
                is BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled.INSTANCE

                is BluetoothController.Action.TurnOn -> working

                is BluetoothController.Action.Pause -> Bluetooth.State.Stopped.INSTANCE

                is BluetoothController.Action.Resume -> working

                is BluetoothController.Action.Bond -> Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working.INSTANCE)

                is BluetoothController.Action.StartLowEnergyScan -> Bluetooth.State.LowEnergyScanning.INSTANCE

                is BluetoothController.Action.StartClassicScan -> Bluetooth.State.ClassicScanning.INSTANCE

                is BluetoothController.Action.Connect -> Bluetooth.State.Connecting(action.address, Bluetooth.State.Working.INSTANCE)

                is BluetoothController.Action.StopLowEnergyScan -> working

                is BluetoothController.Action.StopClassicScan -> working

                is BluetoothController.Action.Bonded -> working

                is BluetoothController.Action.BondState -> working

                is BluetoothController.Action.Connected -> working
                else -> throw AssertionError(action)
            }

    /**
     * Bonding holds the target address, its lock and the state to enter when done. Bonded for a
     * different address is ignored. Scan starts and stops only rewrite nextState. For example,
     * Bonding(A, l, Working) + StartClassicScan gives Bonding(A, l, ClassicScanning), then
     * Bonded(A) gives ClassicScanning. Connect, TurnOn and Resume fall to the else branch and are
     * dropped.
     */
    private fun reduce(bonding: Bluetooth.State.Bonding, action: BluetoothController.Action): Bluetooth.State =
            when (action) {
                is BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled.INSTANCE

                is BluetoothController.Action.Pause -> Bluetooth.State.Stopped.INSTANCE

                is BluetoothController.Action.Bond -> bonding

                is BluetoothController.Action.Bonded -> if (action.address == bonding.address) bonding.nextState else bonding

                is BluetoothController.Action.BondState -> {
                    // Bond progress for other addresses is not forwarded. The state itself is
                    // kept, and only Bonded ends bonding.
                    if (action.address == bonding.address) bonding.lock.onBondStateChanged(action.state)
                    bonding
                }


                is BluetoothController.Action.StartLowEnergyScan -> Bluetooth.State.Bonding(bonding.address, bonding.lock, Bluetooth.State.LowEnergyScanning.INSTANCE)

                is BluetoothController.Action.StopLowEnergyScan -> {
                    // A stop only cancels a pending scan of the same kind; for example,
                    // StopLowEnergyScan leaves a pending ClassicScanning untouched.
                    if (bonding.nextState is Bluetooth.State.LowEnergyScanning) {
                        Bluetooth.State.Bonding(bonding.address, bonding.lock, Bluetooth.State.Working.INSTANCE)
                    } else {
                        bonding
                    }

                }

                is BluetoothController.Action.StartClassicScan -> Bluetooth.State.Bonding(bonding.address, bonding.lock, Bluetooth.State.ClassicScanning.INSTANCE)

                is BluetoothController.Action.StopClassicScan -> {
                    if (bonding.nextState is Bluetooth.State.ClassicScanning) {
                        Bluetooth.State.Bonding(bonding.address, bonding.lock, Bluetooth.State.Working.INSTANCE)
                    } else {
                        bonding
                    }

                }

                else -> bonding
            }

    /**
     * Only one scan runs at a time, so other scan starts and connects are ignored. Pause and Bond
     * do not jump straight to their target: they wrap it in StoppingLowEnergyScan, which holds it
     * until the scan reports StopLowEnergyScan.
     */
    private fun reduce(scanning: Bluetooth.State.LowEnergyScanning, action: BluetoothController.Action): Bluetooth.State =
            when (action) {
                is BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled.INSTANCE

                is BluetoothController.Action.TurnOn -> scanning

                is BluetoothController.Action.Pause -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Stopped.INSTANCE)

                is BluetoothController.Action.Resume -> scanning

                is BluetoothController.Action.Bond -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working.INSTANCE))

                is BluetoothController.Action.StartClassicScan -> scanning

                is BluetoothController.Action.StartLowEnergyScan -> scanning

                is BluetoothController.Action.Connect -> scanning

                is BluetoothController.Action.StopLowEnergyScan -> Bluetooth.State.Working.INSTANCE

                is BluetoothController.Action.StopClassicScan -> scanning

                is BluetoothController.Action.Connected -> scanning

                is BluetoothController.Action.Bonded -> scanning

                is BluetoothController.Action.BondState -> scanning

                else -> throw AssertionError(action)
            }

    /**
     * Mirror of the Low Energy scanning reducer: Pause and Bond wait in StoppingClassicScan until
     * StopClassicScan arrives, and other starts and connects are ignored.
     */
    private fun reduce(scanning: Bluetooth.State.ClassicScanning, action: BluetoothController.Action): Bluetooth.State =
            when (action) {
                is BluetoothController.Action.TurnOn -> scanning

                is BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled.INSTANCE

                is BluetoothController.Action.Pause ->
                    Bluetooth.State.StoppingClassicScan(Bluetooth.State.Stopped.INSTANCE)

                is BluetoothController.Action.Bond ->
                    Bluetooth.State.StoppingClassicScan(Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working.INSTANCE))

                is BluetoothController.Action.StartClassicScan -> scanning

                is BluetoothController.Action.StartLowEnergyScan -> scanning

                is BluetoothController.Action.StopLowEnergyScan -> scanning

                is BluetoothController.Action.StopClassicScan -> Bluetooth.State.Working.INSTANCE

                is BluetoothController.Action.Resume -> scanning

                is BluetoothController.Action.Bonded -> scanning

                is BluetoothController.Action.BondState -> scanning

                is BluetoothController.Action.Connect -> scanning

                is BluetoothController.Action.Connected -> scanning

                else -> throw AssertionError(action)
            }

    /**
     * Holds a single pending nextState that StopLowEnergyScan releases. Each later action may
     * replace that target only under the rules below. Bonded, BondState and Connected are ignored,
     * so a queued bond gets no lock callbacks until Bonding is actually entered.
     */
    private fun reduce(scan: Bluetooth.State.StoppingLowEnergyScan, action: BluetoothController.Action): Bluetooth.State =
            when (action) {
                is BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled.INSTANCE

                is BluetoothController.Action.TurnOn -> scan

                is BluetoothController.Action.Pause -> if (scan.nextState !is Bluetooth.State.Stopped) {
                    Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Stopped.INSTANCE)
                } else {
                    scan
                }

                is BluetoothController.Action.Resume -> if (scan.nextState is Bluetooth.State.Stopped) {
                    Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Working.INSTANCE)
                } else {
                    scan
                }

                is BluetoothController.Action.Bond -> if (scan.nextState !is Bluetooth.State.Stopped
                        && scan.nextState !is Bluetooth.State.Bonding) {
                    Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working.INSTANCE))
                } else {
                    scan
                }

                is BluetoothController.Action.StartLowEnergyScan -> if (scan.nextState !is Bluetooth.State.Stopped
                        && scan.nextState !is Bluetooth.State.Bonding
                        && scan.nextState !is Bluetooth.State.Connecting
                        && scan.nextState !is Bluetooth.State.LowEnergyScanning
                        && scan.nextState !is Bluetooth.State.ClassicScanning) {
                    Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.LowEnergyScanning.INSTANCE)
                } else {
                    scan
                }

                is BluetoothController.Action.StartClassicScan -> if (scan.nextState !is Bluetooth.State.Stopped
                        && scan.nextState !is Bluetooth.State.LowEnergyScanning
                        && scan.nextState !is Bluetooth.State.ClassicScanning
                        && scan.nextState !is Bluetooth.State.Bonding
                        && scan.nextState !is Bluetooth.State.Connecting) {
                    Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.ClassicScanning.INSTANCE)
                } else {
                    scan
                }
                is BluetoothController.Action.Connect -> if (scan.nextState !is Bluetooth.State.Stopped
                        && scan.nextState !is Bluetooth.State.LowEnergyScanning
                        && scan.nextState !is Bluetooth.State.ClassicScanning
                        && scan.nextState !is Bluetooth.State.Bonding) {
                    Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Connecting(action.address, Bluetooth.State.Working.INSTANCE))
                } else {
                    scan
                }

                is BluetoothController.Action.StopLowEnergyScan -> scan.nextState

                is BluetoothController.Action.StopClassicScan -> if (scan.nextState is Bluetooth.State.ClassicScanning) {
                    Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Working.INSTANCE)
                } else {
                    scan
                }

                is BluetoothController.Action.Bonded -> scan

                is BluetoothController.Action.BondState -> scan

                is BluetoothController.Action.Connected -> scan
                else -> throw AssertionError(action)
            }

    /**
     * Mirror of StoppingLowEnergyScan with the scan kinds swapped: StopClassicScan releases
     * nextState, while StopLowEnergyScan only cancels a pending Low Energy scan.
     */
    private fun reduce(scan: Bluetooth.State.StoppingClassicScan, action: BluetoothController.Action): Bluetooth.State =
            when (action) {
                is BluetoothController.Action.TurnOn -> scan

                is BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled.INSTANCE

                is BluetoothController.Action.Pause -> if (scan.nextState !is Bluetooth.State.Stopped) {
                    Bluetooth.State.StoppingClassicScan(Bluetooth.State.Stopped.INSTANCE)
                } else {
                    scan
                }

                is BluetoothController.Action.Resume -> if (scan.nextState is Bluetooth.State.Stopped) {
                    Bluetooth.State.StoppingClassicScan(Bluetooth.State.Working.INSTANCE)
                } else {
                    scan
                }

                is BluetoothController.Action.Bond -> if (scan.nextState !is Bluetooth.State.Stopped
                        && scan.nextState !is Bluetooth.State.Bonding) {
                    Bluetooth.State.StoppingClassicScan(Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working.INSTANCE))
                } else {
                    scan
                }

                is BluetoothController.Action.StartLowEnergyScan -> if (scan.nextState !is Bluetooth.State.Stopped
                        && scan.nextState !is Bluetooth.State.Bonding
                        && scan.nextState !is Bluetooth.State.Connecting
                        && scan.nextState !is Bluetooth.State.LowEnergyScanning
                        && scan.nextState !is Bluetooth.State.ClassicScanning) {
                    Bluetooth.State.StoppingClassicScan(Bluetooth.State.LowEnergyScanning.INSTANCE)
                } else {
                    scan
                }

                is BluetoothController.Action.StartClassicScan -> if (scan.nextState !is Bluetooth.State.Stopped
                        && scan.nextState !is Bluetooth.State.LowEnergyScanning
                        && scan.nextState !is Bluetooth.State.ClassicScanning
                        && scan.nextState !is Bluetooth.State.Bonding
                        && scan.nextState !is Bluetooth.State.Connecting) {
                    Bluetooth.State.StoppingClassicScan(Bluetooth.State.ClassicScanning.INSTANCE)
                } else {
                    scan
                }
                is BluetoothController.Action.Connect -> if (scan.nextState !is Bluetooth.State.Stopped
                        && scan.nextState !is Bluetooth.State.LowEnergyScanning
                        && scan.nextState !is Bluetooth.State.ClassicScanning
                        && scan.nextState !is Bluetooth.State.Bonding) {
                    Bluetooth.State.StoppingClassicScan(Bluetooth.State.Connecting(action.address, Bluetooth.State.Working.INSTANCE))
                } else {
                    scan
                }

                is BluetoothController.Action.StopLowEnergyScan -> if (scan.nextState is Bluetooth.State.LowEnergyScanning) {
                    Bluetooth.State.StoppingClassicScan(Bluetooth.State.Working.INSTANCE)
                } else {
                    scan
                }

                is BluetoothController.Action.StopClassicScan -> scan.nextState

                is BluetoothController.Action.Bonded -> scan

                is BluetoothController.Action.BondState -> scan

                is BluetoothController.Action.Connected -> scan
                else -> throw AssertionError(action)
            }

    /**
     * A connection in progress queues whatever comes next in nextState, and Connected for the same
     * address releases it. For example, Connecting(X, Working) + Bond(A, l) gives Connecting(X,
     * Bonding(A, l, Working)), and Connected(X) then yields that Bonding. A later scan start
     * replaces the queued target, and Pause drops it for Stopped.
     */
    private fun reduce(connecting: Bluetooth.State.Connecting, action: BluetoothController.Action): Bluetooth.State =
            when (action) {
                is BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled.INSTANCE

                is BluetoothController.Action.Pause -> Bluetooth.State.Stopped.INSTANCE

                is BluetoothController.Action.TurnOn -> connecting

                is BluetoothController.Action.Resume -> connecting

                is BluetoothController.Action.Bond -> Bluetooth.State.Connecting(connecting.address, Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working.INSTANCE))

                is BluetoothController.Action.Bonded -> connecting

                is BluetoothController.Action.BondState -> connecting

                is BluetoothController.Action.StartLowEnergyScan -> Bluetooth.State.Connecting(connecting.address, Bluetooth.State.LowEnergyScanning.INSTANCE)

                is BluetoothController.Action.StartClassicScan -> Bluetooth.State.Connecting(connecting.address, Bluetooth.State.ClassicScanning.INSTANCE)

                is BluetoothController.Action.StopLowEnergyScan -> connecting

                is BluetoothController.Action.StopClassicScan -> connecting

                is BluetoothController.Action.Connect -> connecting

                is BluetoothController.Action.Connected -> if (action.address == connecting.address) {
                    connecting.nextState
                } else {
                    connecting
                }
                else -> throw AssertionError(action)
            }

    // Registers the broadcast receiver when leaving Stopped and unregisters it when entering Stopped
    internal fun mutate(oldState: Bluetooth.State, newState: Bluetooth.State) {
        // Only crossings of the Stopped boundary matter: Stopped to Stopped and moves between
        // non-stopped states leave registration as it is. This includes Disabled, from which
        // onBluetoothTurningOn leads back to Working.
        val wasStopped = oldState is Bluetooth.State.Stopped

        if (wasStopped) {
            // Registers this object as the callbacks target, so the broadcast overrides above
            // start receiving events.
            if (newState !is Bluetooth.State.Stopped) receiver.register(context, this)
        } else {
            if (newState is Bluetooth.State.Stopped) receiver.unregister(context)
        }
    }

    private fun peripheralClassic(address: String): Peripheral =
            lock.withLock {
                // getOrPut runs the factory only on a cache miss. Repeated calls for one address
                // return the same instance. If the lookup throws inside the block, withLock still
                // releases the lock and nothing is cached.
                peripherals.getOrPut(address) {
                    val device = bluetoothInfo.device(address) ?: throw AssertionError("Device is null. Is bluetooth disabled?")
                    // Each peripheral gets its own ConnectionLock bound to its address and to this
                    // controller; the characteristics factory shares that lock.
                    val connectionLock = ConnectionLock.create(device.address, this)
                    val factory = CharacteristicsFactoryImpl(device, connectionLock)
                    ClassicPeripheral.create(this, Platform.bluetooth, device, ServiceFactoryImpl(factory))
                }
            }.let {
                // The kind check runs after the lock is released. For example, peripheralBle(a)
                // followed by peripheralClassic(a) throws IllegalStateException instead of
                // returning the cached BLE peripheral.
                if (it is BlePeripheral) throw IllegalStateException("BLE with the same MAC address was already created") else it
            }


    private fun peripheralClassic(device: BluetoothDevice): Peripheral =
            lock.withLock {
                // Same as the address variant but skips the bluetoothInfo lookup, so it works from
                // a device the caller already has.
                peripherals.getOrPut(device.address) {
                    val connectionLock = ConnectionLock.create(device.address, this)
                    val factory = CharacteristicsFactoryImpl(device, connectionLock)
                    ClassicPeripheral.create(this, Platform.bluetooth, device, ServiceFactoryImpl(factory))
                }
            }.let {
                if (it is BlePeripheral) throw IllegalStateException("BLE peripheral with the same MAC address was already created") else it
            }

    private fun peripheralBle(device: BluetoothDevice): Peripheral =
            lock.withLock {
                // BLE peripherals also receive the context and the Low Energy scanner along with
                // their own ConnectionLock.
                peripherals.getOrPut(device.address) {
                    BlePeripheral.Companion.INSTANCE.create(context, this, scanner, ConnectionLock.create(device.address, this), device)
                }
            }.let {
                // A classic peripheral already cached under this address blocks BLE creation for
                // it.
                if (it is ClassicPeripheral) throw IllegalStateException("Classic peripheral with the same MAC address was already created") else it
            }

    private fun peripheralBle(address: String): Peripheral =
            lock.withLock {
                peripherals.getOrPut(address) {
                    // The lookup only runs on a cache miss. A null device throws AssertionError,
                    // and no entry is stored.
                    val device = bluetoothInfo.device(address) ?: throw AssertionError("Device is null. Is bluetooth disabled?")
                    BlePeripheral.Companion.INSTANCE.create(context, this, scanner, ConnectionLock.create(device.address, this), device)
                }
            }.let {
                if (it is ClassicPeripheral) throw IllegalStateException("Classic peripheral with the same MAC address was already created") else it
            }
}
