/*
 * Hands out readers and writers for an RFCOMM characteristic through one lazily created
 * SocketConnection, which is rebuilt after that connection reports it has closed. After a link
 * drop, connection attempts are throttled: canTryConnect lets an attempt proceed at once only if
 * more than 10 seconds have passed since the drop. Otherwise it waits up to 10 seconds for a
 * connected-link notification or for close. Once close has run, getting a reader or writer throws
 * IOException.
 */
package com.zalsavel.payments.android.bluetooth.classic

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.os.SystemClock
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter
import com.zalsavel.payments.android.bluetooth.ConnectionLock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ClassicCharacteristicImpl(private val device: BluetoothDevice,
                                         override val uuid: UUID,
                                         private val connectionLock: ConnectionLock) : ClassicCharacteristic {
    private val logger = CharacteristicKt.getBluetoothClassicCharacteristic(Log).get(device.address)
    private val lock = ReentrantLock()
    private val linkClosed = lock.newCondition()
    private var _connection: CharacteristicStream? = null
    @Volatile
    private var isDestroyed = false
    /**
     * elapsedRealtime in milliseconds of the first drop since the last successful connection; 0
     * means no drop is pending.
     */
    private var lastLinkDropTime = 0L

    @Throws(IOException::class)
    override fun newReader(): CharacteristicValueReader {
        return getConnection().reader
    }

    @Throws(IOException::class)
    override fun newWriter(): CharacteristicValueWriter {
        return getConnection().writer
    }

    override fun onLinkStateChanged(state: Int) {
        logger.d("onLinkStateChanged() state: $state")

        if (state == BluetoothProfile.STATE_CONNECTED) {
            lock.withLock {
                lastLinkDropTime = 0L
                linkClosed.signalAll()
            }
        }
    }

    override fun close() {
        lock.withLock {
            isDestroyed = true
            _connection?.close()
            _connection = null
            linkClosed.signalAll()
        }
    }

    private fun getConnection(): CharacteristicStream {
        if (isDestroyed) {
            throw IOException("Connection is already destroyed")
        }

        // Checked again under the lock because close may run between the first check and taking
        // the lock.
        lock.withLock {
            if (isDestroyed) {
                throw IOException("Connection is already destroyed")
            }

            return _connection ?: SocketConnection(
                connectionLock,
                deviceName = device.name ?: device.address,
                socket = device.createInsecureRfcommSocketToServiceRecord(uuid),
                onConnected = ::onConnectionEstablished,
                onDisconnected = ::onConnectionClosed,
                canConnect = ::canTryConnect,
                log = logger
            ).also { _connection = it }
        }
    }

    private fun onConnectionClosed() {
        lock.withLock {
            // Only the first drop is recorded, so repeated failures do not push the waiting window
            // forward.
            if (lastLinkDropTime == 0L) {
                lastLinkDropTime = SystemClock.elapsedRealtime()

                logger.d("Connection closed. Set last time to $lastLinkDropTime")
            }

            _connection = null
        }
    }

    private fun onConnectionEstablished() {
        lock.withLock {
            lastLinkDropTime = 0L
        }
    }

    private fun canTryConnect(): Boolean {
        lock.withLock {
            // Example: a drop at 100000 ms and an attempt at 105000 gives 5000, not more than
            // 10000, so it waits. The wait returns true if signalled by a connected link or close
            // within 10 seconds, and false on timeout. With no drop recorded, the difference is
            // the whole uptime.
            return if (SystemClock.elapsedRealtime() - lastLinkDropTime > TimeUnit.SECONDS.toMillis(10)) {
                true
            } else {
                linkClosed.await(10L, TimeUnit.SECONDS)
            }
        }
    }
}
