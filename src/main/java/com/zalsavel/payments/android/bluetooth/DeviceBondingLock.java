/*
 * Blocks a caller until a Bluetooth device is bonded, the attempt fails, or a timeout passes.
 * bond() marks an attempt in progress, subscribes the observer to the controller's state on the
 * events loop, and waits on the condition. Loop-side handlers take the same lock before they
 * signal: Working asks the controller to bond using this lock, Bonding for this device checks or
 * starts pairing, Disabled and Stopped abort, and onBondStateChanged reports the outcome. After
 * the wait, bond() unsubscribes and sends Bonded for the device address.
 */
package com.zalsavel.payments.android.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.jvm.internal.Intrinsics;

final class DeviceBondingLock implements BondingLock {

    private final StateObserver<Bluetooth.State> observer;

    private final BluetoothController controller;

    private final EventsLoop loop;

    private final ReentrantLock lock;

    private final Condition condition;

    private final BluetoothDevice device;

    // 0 - idle, 1 - bonding in progress, 3 - bonding failed
    private int state;

    public DeviceBondingLock(BluetoothController controller, EventsLoop loop, BluetoothDevice device) {
        super();
        this.controller = controller;
        this.loop = loop;
        this.device = device;
        this.lock = new ReentrantLock();
        this.condition = this.lock.newCondition();
        this.observer = (StateObserver<Bluetooth.State>) (new StateObserver<Bluetooth.State>() {
            @Override
            public void onNext(Bluetooth.State state) {
                if (state instanceof Bluetooth.State.Disabled) {
                    DeviceBondingLock.this.abortOnDisabled();
                } else if (state instanceof Bluetooth.State.Stopped) {
                    DeviceBondingLock.this.abortOnStopped();
                } else if (state instanceof Bluetooth.State.Working) {
                    DeviceBondingLock.this.requestBond();
                } else if (state instanceof Bluetooth.State.Bonding) {
                    DeviceBondingLock.this.onBondingState((Bluetooth.State.Bonding) state);
                }
            }
        });
    }

    @Override
    public boolean bond(long timeout, TimeUnit unit) {
        boolean bonded = false;
        try {
            lock.lock();
            try {
                // A nonzero state means another bond() is still waiting. The AssertionError leaves
                // bonded false, so the outer finally neither unsubscribes nor sends Bonded on
                // behalf of that other call.
                if (state != 0) {
                    throw new AssertionError("Nested bond attempt");
                } else {
                    state = 1;
                    // The observer is subscribed while this thread holds the lock. A handler that
                    // wants to signal blocks on lock() until await releases it, so no signal can
                    // be lost before the wait begins.
                    controller.getState().addObserver(observer, loop);
                    try {
                        // A false await means the timeout elapsed without a signal. After a
                        // signal, state 3 marks an abort or failure. Any other value counts as
                        // bonded, for example 0 set by onBondingState or 1 left by
                        // onBondStateChanged on BOND_BONDED.
                        if (!condition.await(timeout, unit)) {
                            return false;
                        } else if (state == 3) {
                            throw new IOException("Failed to switch to bonding state");
                        } else {
                            return true;
                        }
                    } catch (InterruptedException ex) {
                        throw new IOException(ex);
                    } finally {
                        // Runs on every outcome: back to idle, so bond() can be called again.
                        state = 0;
                        bonded = true;
                    }
                }
            } finally {
                lock.unlock();
                // Once the lock is released, it stops observing and tells the controller bonding is
                // over: a state update holds the state while it waits for this lock.
                if (bonded) {
                    controller.getState().removeObserver(observer);
                    controller.action(new BluetoothController.Action.Bonded(device.getAddress()));
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the AssertionError or IOException unchanged, letting the checked
            // IOException escape even though bond() does not declare it.
            throw sneakyRethrow(thrown);
        }
    }

    @SuppressWarnings("unused")
    private final void abortOnDisabled() {
        lock.lock();
        try {
            // Acts only while a bond is waiting. State 3 makes the waiting bond() throw
            // IOException; abortOnStopped follows the same rule.
            if (state != 1) {
                return;
            }
            state = 3;
            condition.signalAll();
        } finally {
            lock.unlock();
        }

    }

    @SuppressWarnings("unused")
    private final void abortOnStopped() {
        lock.lock();
        try {
            if (state != 1) {
                return;
            }
            state = 3;
            condition.signalAll();
        } finally {
            lock.unlock();
        }

    }

    private final void requestBond() {
        controller.action(new BluetoothController.Action.Bond(device.getAddress(), (BondingLock) this));
    }

    private final void onBondingState(Bluetooth.State.Bonding state) {
        // Bonding states for other devices are ignored. This check reads only the final device
        // field, so it runs before the lock is taken.
        if (!Intrinsics.areEqual(state.getAddress(), device.getAddress())) {
            return;
        }
        lock.lock();
        try {
            if (this.state != 1) {
                return;
            }

            // If the device is already bonded, bond() wakes with success. If it is not bonded,
            // createBond() starts pairing: false fails at once, and true leaves the result to
            // onBondStateChanged. BOND_BONDING changes nothing, so the wait goes on.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                this.state = 0;
                condition.signalAll();
            } else if (device.getBondState() == BluetoothDevice.BOND_NONE && !device.createBond()) {
                this.state = 3;
                this.condition.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onBondStateChanged(int state) {
        // Intermediate state. A final state wakes bond(): bonded ends the wait with true, not bonded
        // fails it.
        if (state == BluetoothDevice.BOND_BONDING) {
            return;
        }
        lock.lock();

        try {
            // Ignored when no bond() is waiting, for example after a timeout has reset the state
            // to 0.
            if (this.state != 1) {
                return;
            }

            if (state == BluetoothDevice.BOND_NONE) {
                this.state = 3;
            }
            this.condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so checked exceptions pass the
        // compiler. The return type only lets callers write throw.
        throw (T) thrown;
    }
}
