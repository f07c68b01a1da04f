/*
 * Connects a Cid Easy caller-ID device and turns each received caller number into an incoming-call
 * notification made only of digits. A single shared instance registers itself with
 * HardwareRegister when the companion is initialised. warmUp calls start, which creates a
 * CidEasyBridge, starts its thread and keeps it in hBridge; disconnect closes the bridge and
 * clears hBridge so that start can run again. Five minutes after each start, if the device is
 * connected and periodic reconnects are on, reconnect runs, and that schedules the next check.
 * Connection state comes from the bridge's arrival and removal callbacks, and every message also
 * goes into logLines for the configuration dialog.
 */
package com.ixtavex.ypos.terminal.hardware.cideasy

import android.app.Activity
import android.content.Intent
import com.ixtavex.ypos.terminal.common.misc.BoundedQueue
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.RxUtils
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Clock
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Notifications
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.PluggableDevice
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Single
import java.util.concurrent.TimeUnit

class CidEasyCallerId : PluggableDevice {

    companion object {

        const val LOG_TAG = "CidEasyCallerId"

        val instance = CidEasyCallerId()

        init {
            // Runs when the companion is first initialised, so registration happens once, for this
            // one shared instance.
            HardwareRegister.registerCallerId(instance)
        }
    }

    val obsManager: ObserversManager = ObserversManager()

    /**
     * Lazy, so the stored settings are read on first use, which may be inside the delayed
     * reconnect check.
     */
    val settings: CidEasyCallerIdSettings by lazy {  CidEasyCallerIdSettings.load() }

    /**
     * Lines are timestamped in log and joined for display by the configuration dialog's logs cell.
     */
    val logLines: BoundedQueue<String> = BoundedQueue(100)

    /**
     * Written only by the bridge callbacks and by disconnect; read by the reconnect timer and the
     * dialog subtitle.
     */
    var isConnected: Boolean = false

    private var hBridge: CidEasyBridge? = null

    override fun getId(): String {
        return "CID_EASY"
    }

    override fun getDisplayname(): String {
        return "Cid Easy"
    }

    override fun isConfigurable(): Boolean {
        return true
    }

    override fun openConfiguration(activity: BaseActivity?) {
        // The non-null assertion throws if the caller passes a null activity.
        CidEasyCallerIdConfigurationDialogShower(this, activity!!).show()
    }

    override fun onUserSelect(): CidEasyCallerId {
        return this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, data: Intent?): Boolean {
        return false
    }

    override fun warmUp(): Single<Any> {
        // start runs before the Single is built, so an exception from the bridge is thrown by
        // warmUp itself and not emitted through the Single.
        start()
        return Single.just("")
    }

    private fun start() {
        // A non-null hBridge marks an active bridge, so repeated warmUp calls do not open the
        // device twice; only disconnect clears it.
        if (hBridge != null) {
            log("Start skipped due hBridge already initialized")
            return
        }

        updateObsManager()

        log("Start..")
        // The check runs once per start; because reconnect calls start again, the check repeats
        // every five minutes while the device stays connected and the setting stays on, and it
        // stops once either is false.
        ThreadUtils.postDelayed({
            if (isConnected && settings.doPeriodicReconnects) {
                reconnect()
            }
        },  TimeUnit.MINUTES.toMillis(5))

        with(CidEasyBridge(object : CidEasyBridge.CidEasyBridgeListener {
            override fun onDeviceArrival() {
                log("on DEVICE ARRIVAL")
                isConnected = true
            }

            override fun onDeviceRemove() {
                log("on DEVICE REMOVE")
                isConnected = false
            }

            override fun onCliReceived(flag: Char, theDateTime: String, theCallerId: String) {
                var callerId = theCallerId

                // Drop one leading zero, then keep only the digits
                if (callerId.length > 2 && callerId[0] == '0') {
                    callerId = callerId.substring(1);
                }

                val str = callerId
                    .toCharArray()
                    .filter { it.isDigit() }
                    .joinToString(separator = "")

                Notifications.postNotification(NotificationCenter.incomingCallReceived, str)
            }

            override fun onLogCalled(message: String?) {
                log(message)
            }
        })) {
            // hBridge is set only after the thread starts, so if startCidEasyThread throws, start
            // can be tried again.
            this.startCidEasyThread()
            this@CidEasyCallerId.hBridge = this
        }
    }

    private fun updateObsManager() {
        with(obsManager) {
            // Clearing first keeps repeated starts from stacking several observers.
            unregisterAll()
            register(
                    { _, objects ->
                        if (objects[0] == this@CidEasyCallerId) {
                            log("Disconnect due didDeselectCallerId received..")
                            disconnect()
                            obsManager.unregisterAll()
                        }
                    }, NotificationCenter.CALLER_ID_DEVICE_CHANGED)
        }
    }

    override fun test(mapper: ThrowableMapper?, type: HardwareRegister.DeviceType?): Single<Any> {
        return RxUtils.notSupported()
    }

    override fun tryLoad(name: String?, type: HardwareRegister.DeviceType?): HardwareDevice? {
        return null
    }

    private fun log(message: String?) {
        AppLogger.logDebug(LOG_TAG, message)
        logLines.add(Formatter.formatDateTimeMillis(Clock.currentTimeMillis(), true, false, false) + " " + message)
    }

    // Visible in beta builds or when the endpoint has id 2
    override fun isHidden(endpoint: ServerEndpoints.Endpoint?): Boolean {
        return !BuildFlags.isBetaEnabled() && (endpoint == null || endpoint.id != 2)
    }

    fun reconnect() {
        log("Reconnect..")
        disconnect()
        try {
            start()
        } catch (ex: Throwable) {
            AppLogger.logException(ex)
            ErrorHandler.createErrorDialog(ex)
        }
    }

    private fun disconnect() {
        log("Disconnect..")
        try {
            // A failure while closing is reported, but state is still reset below so that a later
            // start builds a fresh bridge.
            hBridge?.closeTheDevice()
        } catch (ex: Throwable) {
            AppLogger.logException(ex)
            ErrorHandler.createErrorDialog(ex)
        }
        hBridge = null
        isConnected = false
    }

    fun getDebugInfo() : String {
        return "Nothing to say"
    }
}
