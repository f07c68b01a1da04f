/*
 * Polls a serial scale for its weight and turns its replies into listener callbacks. register
 * connects through SerialConstants with the stored vendor and product ids. Once onData supplies
 * the adapter, it is set to 9600 baud, 7 data bits, even parity and 1 stop bit, and a poll loop
 * writes W\r every 700 ms. onReceived gathers reply chunks into pending, matches a status code,
 * and either parses a weight or reports an error; both reach the listener through the
 * DelayedHandler. unregister drops the listener and adapter, which ends polling, and releases the
 * serial connection.
 */
package com.ixtavex.ypos.terminal.hardware.scale

import android.content.Context
import com.ixtavex.ypos.terminal.common.misc.DelayedHandler
import com.ixtavex.ypos.terminal.common.util.AppLogger
import usb.serial.ftdi.ReceivedData
import usb.serial.ftdi.SerialCallback
import usb.serial.ftdi.SerialConstants
import usb.serial.ftdi.SerialSettings

/**
 * Reads data from a Brecknell scale. Implemented as a singleton.
 */
class ScaleDriver
/**
 * Private; callers go through factory.create, which returns the shared instance.
 */
private constructor(
        context: Context,
        private val vendorId: Int,
        private val productId: Int,
        private val handler: DelayedHandler) : SerialCallback, ReceivedData.Listener {

    private val TAG = "BrecknellScale"

    // Set by onData and cleared by unregister; the poll loop writes and re-posts only while it is
    // non-null.
    private var device: ReceivedData? = null
    // Null before register and after unregister; queued weight and error callbacks are skipped
    // while null.
    private var listener: Listener? = null
    private val appContext = context.applicationContext

    private val delayMs: Long = 700

    // accumulates partial scale responses across received packets.
    private var pending: String? = null

    // Tags queued weight deliveries, so a newer reading or any error can cancel one that is not
    // yet delivered.
    private val handlerToken = Any()

    /**
     * Events from the scale.
     */
    interface Listener {

        fun onWeightReceived(weight: Float, unit: WeightUnit)

        fun onError(e: Exception)
    }

    enum class WeightUnit {
        Kg,
        Lb,
        Oz,
        Gram,
        ScaleError
    }

    private val pollRunnable = object : Runnable {
        override fun run() {
            // Each poll starts a fresh reply, so a partial or unmatched reply is discarded at the
            // next write.
            pending = ""
            // Once unregister has nulled device, the runnable stops re-posting and polling
            // ends.
            if (device != null) {
                val data = "W\r".toByteArray()
                device!!.write(data)
                handler.postDelayed(this, delayMs)
            }
        }
    }


    fun getHandler(): DelayedHandler {
        return handler
    }

    fun register(listener: Listener) {
        this.listener = listener
        SerialConstants.initialize(appContext)
        // The adapter arrives later through the onData callback, which starts polling.
        SerialConstants.connect(this, vendorId, productId)
    }

    fun unregister(listener: Listener) {

        this.listener = null
        // Detaching the adapter's listener stops onReceived, and nulling device makes the next
        // poll run stop re-posting.
        if (device != null) {
            device!!.setListener(null)
            device = null
        }

        SerialConstants.release(appContext)

    }

    override fun onData(adapter: ReceivedData) {
        device = adapter
        device!!.setParameters(SerialSettings.baudRate.BAUD_9600, SerialSettings.dataBits.DATA_7_BIT, SerialSettings.parity.PARITY_EVEN, SerialSettings.stopBits.STOP_1_BIT)
        AppLogger.logDebug(TAG, "onAdapterConnected. VendorID: " + adapter.getVendorId() + " deviceId " + adapter.getDeviceId())
        device!!.setListener(this)

        // run scale; a poll still queued from before is dropped, so only one poll loop runs
        handler.removeCallbacks(pollRunnable)
        handler.post(pollRunnable)
    }

    override fun onError(code: Int, msg: String) {
        // Every connect error code and message maps to the same no-scale error for the listener.
        onError(RuntimeException("Error - did not find a scale"))
    }

    /**
     * Appends the received chunk to the pending response and handles it once a status code is found.
     */
    override fun onReceived(id: Int, data: ByteArray) {
        // Characters up to and including space are trimmed from both ends of each chunk, so chunks
        // join without line breaks.
        var read = String(data).trim { it <= ' ' }
        pending += read
        AppLogger.logDebug(TAG, "Data: " + pending!!.replace("\n", "\\n"))
        val length = pending!!.length
        // Codes are matched anywhere in the accumulated text in this order, so text holding both
        // S20 and S00 is reported as empty. Text with none of the listed codes stays pending until
        // the next poll resets it.
        if (pending!!.contains("S20"))
        {
            onError(RuntimeException("Empty. Please place an item on scale."))
            pending = ""
        }
        else if (pending!!.contains("S00") && length >= 6)
        {
            var read = pending
            var weightExtracted: Float = -1f;
            var unit: WeightUnit
            var substringPosition : Int = -11
            unit = WeightUnit.Lb
            try
                {
                    // Units are tried in the order LB, GM, KG, OZ, and the first found at index 4
                    // or later wins. For example, 0.50LBS00 gives position 4, weight 0.5 and Lb.
                    val startOfWeight = 4;
                    if (read!!.indexOf("LB") >= startOfWeight)
                    {
                        substringPosition = read.indexOf("LB")
                        unit = WeightUnit.Lb
                    }
                    else if (read.indexOf("GM") >= startOfWeight)
                    {
                        substringPosition = read.indexOf("GM")
                        unit = WeightUnit.Gram
                    }
                    else if (read.indexOf("KG") >= startOfWeight)
                    {
                        substringPosition = read.indexOf("KG")
                        unit = WeightUnit.Kg
                    }
                    else if (read.indexOf("OZ") >= startOfWeight)
                    {
                        substringPosition = read.indexOf("OZ")
                        unit = WeightUnit.Oz
                    }

                    // If no unit matched, the position stays -11 and substring throws; a
                    // non-numeric prefix makes toFloat throw. Both become the Failed to get weight
                    // error below.
                    weightExtracted = read.substring(0, substringPosition).toFloat();
                    if (weightExtracted != -1f)
                    {
                        // Cancels an earlier reading that is not yet delivered, so only the latest
                        // reaches the listener.
                        handler.removeCallbacksAndMessages(handlerToken)
                        val weight = weightExtracted
                        // Delivered 1 ms later through the handler. The listener is read at that
                        // time, so after unregister nothing is delivered.
                        handler.postDelayedSafely(Runnable{
                                    if (listener != null)
                                    {
                                        listener!!.onWeightReceived(weight, unit)
                                    }
                                }, 1, handlerToken)
                    }

                }
                catch (e: Exception) {
                    onError(RuntimeException("Failed to get weight", e))
                }
            // Cleared after success or failure, so the next reply is parsed on its own.
            pending = ""
            }
        else if (pending!!.contains("S09") || pending!!.contains("S01"))
        {
            onError(RuntimeException("Negative value"))
            pending = ""
        }
        else if (pending!!.contains("S18") || pending!!.contains("S10"))
        {
            onError(RuntimeException("Movement detected"))
            pending = ""
        }
        else if (pending!!.contains("S0:") || pending!!.contains("S02"))
        {
            onError(RuntimeException("Item too heavy"))
            handler.removeCallbacksAndMessages(handlerToken)
            pending = ""
        }
    }

    private fun onError(e: Exception) {

        // Errors cancel any queued weight delivery, so a reading is not reported after an error
        // that followed it.
        handler.removeCallbacksAndMessages(handlerToken)

        // Posted without the token, so later readings do not cancel a queued error; the listener
        // is read when the post runs.
        handler.post {

            val l = listener

            l?.onError(e)
        }

    }

    companion object {

        /**
         * The first create call builds it; later calls return it and ignore their context, ids and
         * handler.
         */
        private var instance: ScaleDriver? = null

        /**
         * Returns the companion itself, so factory.create and create are the same call.
         */
        val factory get() = this
        private const val RETRIES = 3

        @Synchronized
        fun create(context: Context, vendorId: Int, productId: Int, handler: DelayedHandler): ScaleDriver? {
            if (instance == null) {
                instance = ScaleDriver(context, vendorId, productId, handler)
            }
            return instance
        }
    }
}
