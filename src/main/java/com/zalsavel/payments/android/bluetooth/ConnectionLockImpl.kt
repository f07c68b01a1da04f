/*
 * Blocks a caller until the controller starts connecting to one address. lock registers an
 * observer for controller state, which is delivered on the events loop, and then waits on a
 * condition. The observer asks for Connect whenever the controller is working, and it wakes the
 * waiter when connecting to this address begins or when Bluetooth is disabled or stopped. unlock
 * reports Connected only if the wait ended in the connecting state. A lock call made before unlock
 * after a successful lock throws AssertionError.
 */
package com.zalsavel.payments.android.bluetooth

import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.Bluetooth.State
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ConnectionLockImpl(
    private val address: String,
    private val controller: BluetoothController,
    private val loop: EventsLoop
) :
    ConnectionLock {
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    /**
     * Goes from IDLE to STARTED in lock, then to CONNECTING or INTERRUPTED from the observer;
     * timeouts, failures and unlock return it to IDLE.
     */
    private var lockState = STATE_IDLE

    private val stateObserver = object : StateObserver<State> {
        override fun onNext(state: State) {
            when (state) {
                is State.Disabled -> onDisabled()
                is State.Stopped -> onStopped()
                is State.Connecting -> onConnecting(state)
                is State.Working -> onWorking()
            }
        }
    }

    override fun lock(timeout: Long, unit: TimeUnit): Boolean {
        this.lock.withLock {
            if (this.lockState != STATE_IDLE) {
                throw AssertionError("Nested lock attempt")
            }

            this.lockState = STATE_STARTED

            // need to wait for connection
            this.controller.state.addObserver(this.stateObserver, this.loop)

            try {
                // A false result from await means the timeout passed with no signal; resetting to
                // IDLE lets a later lock call proceed.
                if (!this.condition.await(timeout, unit)) {
                    this.lockState = STATE_IDLE
                    return false
                } else if (this.lockState == STATE_INTERRUPTED) {
                    this.lockState = STATE_IDLE
                    throw(IOException("Failed to switch to connecting state"))
                }
            } catch (e: InterruptedException) {
                this.lockState = STATE_IDLE
                throw IOException(e)
            } finally {
                // The observer is removed on every exit, so later Working states no longer trigger
                // Connect actions.
                this.controller.state.removeObserver(this.stateObserver)
                BluetoothKt.getBluetooth(Log).d("Connection locker unlocked")
            }

            return true
        }
    }

    override fun unlock(): Unit = this.lock.withLock {
        // A Connected action is sent only after a wait that ended in CONNECTING; an unlock after a
        // timeout only resets the state.
        if (this.lockState == STATE_CONNECTING) {
            this.controller.action(BluetoothController.Action.Connected(this@ConnectionLockImpl.address))
        }
        this.lockState = STATE_IDLE
    }

    private fun onDisabled() {
        this.lock.withLock {
            if (this.lockState != STATE_STARTED) {
                // lock in another state
                return
            }

            this.lockState = STATE_INTERRUPTED
            this.condition.signal()
        }
    }

    private fun onStopped() {
        this.lock.withLock {
            if (this.lockState != STATE_STARTED) {
                // lock in another state
                return
            }

            this.lockState = STATE_INTERRUPTED
            this.condition.signal()
        }
    }

    private fun onConnecting(connecting: State.Connecting) {
        // Connecting states for other addresses are ignored.
        if (connecting.address == this.address) {
            this.lock.withLock {
                if (this.lockState != STATE_STARTED) {
                    // lock in another state
                    return
                }

                this.lockState = STATE_CONNECTING
                // bluetooth start to connect. Let's free blocked thread
                this.condition.signal()
            }
        }
    }

    private fun onWorking() {
        // The state is read under the lock, but the Connect action is sent after the lock is
        // released, so the controller call does not run while the lock is held.
        var doConnect = false
        this.lock.withLock {
            doConnect = this.lockState == STATE_STARTED
        }

        if (doConnect) {
            this.controller.action(BluetoothController.Action.Connect(this@ConnectionLockImpl.address))
        }
    }

    private companion object {
        const val STATE_IDLE = 0
        const val STATE_STARTED = 1
        const val STATE_CONNECTING = 2
        const val STATE_INTERRUPTED = 3
    }
}
