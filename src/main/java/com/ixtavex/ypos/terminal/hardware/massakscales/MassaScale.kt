/*
 * Polls a scale over a USB serial adapter and reports each reading to a listener. start connects
 * through SerialConstants; onData sets the port to 4800 baud, 8 data bits, even parity and 1 stop
 * bit, then starts a runnable that writes "E" every 700 ms and clears a two-byte buffer before
 * each write. onReceived fills that buffer, turns the two bytes into an int weight and posts
 * positive weights to the listener through the handler under a shared token. Errors are posted to
 * onScaleError. stop clears the listener and adapter, which ends the polling loop on its next run.
 */
package com.ixtavex.ypos.terminal.hardware.massakscales

import android.content.Context
import com.ixtavex.ypos.terminal.common.misc.DelayedHandler
import com.ixtavex.ypos.terminal.common.util.AppLogger
import usb.serial.ftdi.ReceivedData
import usb.serial.ftdi.SerialCallback
import usb.serial.ftdi.SerialConstants
import usb.serial.ftdi.SerialSettings
import java.nio.ByteBuffer

/**
 * Single shared instance from getInstance. It receives the adapter connection through onData and
 * the reply bytes through onReceived.
 */
class MassaScale private constructor(private val context: Context, val handler: DelayedHandler) : SerialCallback, ReceivedData.Listener {
    val tag = "MassaScale"

    /**
     * Nullable so stop can detach it; runnables already posted then call nothing.
     */
    private var listener: ScaleListener? = null
    private var adapter: ReceivedData? = null

    private val sendIntervalMs: Long = 700
    /**
     * Number of bytes stored in buffer since the last "E" was sent; the poll runnable resets it to
     * 0.
     */
    private var receivedCount = 0
    private val buffer = ByteArray(2)

    fun start(listener: ScaleListener) {
        this.listener = listener
        // The serial library drives FTDI adapters only: the FT232R's ids
        SerialConstants.initialize(context)
        SerialConstants.connect(this, 0x0403, 0x6001)
    }

    fun stop() {
        this.listener = null
        adapter?.setListener(null)
        adapter = null
        SerialConstants.release(context)
    }

    override fun onData(receivedDataAdapter: ReceivedData) {
        AppLogger.logDebug(tag, "onAdapterConnected")
        adapter = receivedDataAdapter
        adapter?.setParameters(SerialSettings.baudRate.BAUD_4800, SerialSettings.dataBits.DATA_8_BIT, SerialSettings.parity.PARITY_EVEN, SerialSettings.stopBits.STOP_1_BIT)
        adapter?.setListener(this)
        handler.post(mSendDataRunnable)
    }

    override fun onError(errorCode: Int, msg: String) {
        AppLogger.logDebug(tag, "onAdapterConnectionError: error - $errorCode; msg - $msg")
        notifyError(RuntimeException("Error - did not find a scale"))
    }

    private val callbackToken = Any()

    override fun onReceived(status: Int, data: ByteArray) {
        // Once two bytes are stored, further bytes are dropped until the next poll resets the
        // count.
        if (receivedCount >= buffer.size) return
        // Only the first byte of each delivery is stored.
        buffer[receivedCount] = data[0]
        receivedCount++
        if (receivedCount == buffer.size) {
            var weight = 0
            // The two received bytes form the low half of a big-endian int
            val weightData = byteArrayOf(0, 0, 0, 0)
            // buffer[0] is the low byte: bytes [0x10, 0x02] give 0x00000210, a weight of 528. The
            // top two bytes stay zero, so the result is never negative.
            weightData[3] = buffer[0]
            weightData[2] = buffer[1]

            try {
                weight = parseWeight(weightData)

            } catch (e: Exception) {
                notifyError(RuntimeException("Failed to get weight", e))
            }

            AppLogger.logDebug(tag, "weight: $weight")

            // A zero reading is not reported, nor is a failed parse, since weight then stays 0.
            // Removing by token first drops any weight still waiting, so only the newest is
            // delivered.
            if (weight > 0) {
                handler.removeCallbacksAndMessages(callbackToken)
                handler.postDelayedSafely(object : Runnable {
                    override fun run() {
                        listener?.onWeightReceived(weight)
                    }
                }, 1, callbackToken)
            }
        }
    }

    private fun notifyError(error: Exception) {
        // Cancels a pending weight delivery so it cannot arrive after the error. The error
        // runnable carries no token, so a later weight does not remove it.
        handler.removeCallbacksAndMessages(callbackToken)
        handler.post(object : Runnable {
            override fun run() {
                listener?.onScaleError(error)
            }
        })
    }

    private val mSendDataRunnable: Runnable = object : Runnable {
        override fun run() {
            AppLogger.logDebug(tag, "mSendDataRunnable")
            // After stop the adapter is null, so the runnable returns without posting itself again
            // and polling ends.
            if (adapter == null) return
            // The count and buffer are cleared before the request goes out, so the reply fills the
            // buffer from index 0.
            receivedCount = 0
            buffer[0] = 0
            buffer[1] = 0

            adapter!!.write("E".toByteArray())
            // The runnable posts itself again, so a request is sent every sendIntervalMs while the
            // adapter is set.
            handler.postDelayed(this, sendIntervalMs)
        }
    }

    private fun parseWeight(bytes: ByteArray) : Int {
        return ByteBuffer.wrap(bytes).int
    }

    interface ScaleListener {
        fun onWeightReceived(weight: Int)
        fun onScaleError(error: Exception)
    }

    companion object {
        /**
         * Created on the first call only; later calls return the same object and ignore the
         * context and handler they pass.
         */
        private var instance: MassaScale? = null

        @Synchronized
        fun getInstance(context: Context, handler: DelayedHandler) : MassaScale? {
            if (instance == null) {
                instance = MassaScale(context, handler)
            }
            return instance
        }
    }
}
