/*
 * Wraps a StarPrinterHelper and drives its connect and disconnect from state strings it receives
 * as an Observer of an ActivityMonitor. "onStart" connects, or, if the printer is still connected,
 * sets a pending flag so that the next disconnect callback reconnects; "onStop" disconnects. The
 * callback object maintains the connected flag, which printText and cutPaper check before sending
 * anything.
 */
package com.ixtavex.ypos.terminal.star

import android.content.Context
import com.jalmetro.miami.testapp.apiadapter.star.PrintContentStar
import com.jalmetro.miami.testapp.apiadapter.star.StarPrinterCallback
import com.jalmetro.miami.testapp.apiadapter.star.StarPrinterHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import java.util.Observable
import java.util.Observer

class StarPrinterConnection(
        private val context: Context,
        val activityMonitor: ActivityMonitor
)
        : Observer {
    private var helper: StarPrinterHelper?
    private var connected = false
    /**
     * Set when "onStart" arrives while a connection is still up, and consumed by onDisconnected.
     */
    private var reconnectPending = false

    private var callback: StarPrinterCallback = object : StarPrinterCallback() {
        override fun onDisconnected() { super.onDisconnected()
            connected = false
            if(reconnectPending) {
                AppLogger.logDebug(StarPrinterConnection.LOG_TAG, "Received disconnect, reconnecting to printer")
                reconnectPending = false
                // The flag is cleared before reconnecting, so one pending request leads to exactly
                // one connect.
                helper?.connect(callback)
            }
        }
        override fun onConnected(connectResult: com.starmicronics.printer.ConnectionListener.ConnectResult) { super.onConnected(connectResult)
            connected = true
        }
        override fun onPrinterImpossible() { super.onPrinterImpossible()
            AppLogger.logError(LOG_TAG, "STAR printer is being impossible today")
            connected = false
        }
    }

    fun cutPaper() {
        // Throws unless onConnected has set connected, so callers must wait for the connection
        // callback before sending.
        if(!connected)
            throw RuntimeException("Printer not connected, cannot perform operation")
        this.helper?.cutPaper(StarPrinterHelper.defaultSendCallback)
    }

    fun printText(text: String) {
        if(!connected)
            throw RuntimeException("Printer not connected, cannot perform operation")
        helper?.print(PrintContentStar.createTextReceiptData(text), StarPrinterHelper.defaultSendCallback)
    }

    init {
        // The helper is obtained using the port name derived from the context, and registering as
        // an observer makes this object react to publishState.
        helper = StarPrinterHelper.getInstance( StarPrinterHelper.getPrinterPortName(context), context)
        activityMonitor.addObserver(this)
    }

    override fun update(observable: Observable, state: Any) {
        if (null == helper)
            return

        // Any other state string is ignored, and a state that is not a String throws
        // ClassCastException.
        when (state as String){
            "onStart" -> {
                if(!connected) {
                    AppLogger.logDebug(LOG_TAG, "Connecting to the printer")
                    helper?.connect(callback)
                } else {
                    AppLogger.logDebug(LOG_TAG, "Waiting on printer disconnect, will connect when ready")
                    reconnectPending = true
                }
            }
            "onStop" -> { AppLogger.logDebug(LOG_TAG, "Disconnecting from the printer")
                helper?.disconnect(callback) }
        }
    }
    companion object {
        const val LOG_TAG = "StarPrinterUtil"
    }
}
