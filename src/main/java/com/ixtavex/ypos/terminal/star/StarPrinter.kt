/*
 * Adapts a Star receipt printer to the app's receipt and kitchen printer interfaces, and registers
 * one shared instance with HardwareRegister when the companion object initializes. Structured
 * receipts and reports are handed to a PrintHelper built around this object. Raw lines arrive
 * through printLines, which joins them, appends feed newlines, prints them and optionally cuts the
 * paper. Each print starts the shared StarPrinterConnection by publishing "onStart" through its
 * ActivityMonitor and ends by publishing "onStop". Settings are loaded lazily from AppSettings and
 * written back through saveSettings.
 */
package com.ixtavex.ypos.terminal.star

import android.app.Activity
import android.content.Intent
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.KitchenReceiptPrinter
import com.ixtavex.ypos.terminal.hardware.PrintMode
import com.ixtavex.ypos.terminal.hardware.ReceiptPrinter
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint
import com.ixtavex.ypos.terminal.hardware.receipt.PrintHelper
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import java.util.Date
import rx.Single
import rx.functions.Func0

class StarPrinter: ReceiptPrinter, KitchenReceiptPrinter {
    /**
     * Created on the first getConnection call and reused for every later print; nothing here sets
     * it back to null.
     */
    var starPrinter: StarPrinterConnection? = null
    private val TAG = "StarPrinter"
    val SETTINGS_SP_KEY = "star_settings_"
    private val printerImpl = PrintHelper(this)
    /**
     * Read once, on first access; if the stored lookup returns null, a new StarSettings with its
     * field defaults is used. Later edits go through saveSettings, so this same in-memory object
     * stays current.
     */
    val settings: StarSettings by lazy {
        AppSettings.getObjectSetting(SETTINGS_SP_KEY, StarSettings::class.java)
                ?: StarSettings.create()
    }

    override fun warmUp(): Single<Any> = Single.just("")

    override fun getId(): String = "STAR_PRINTER"
    override fun getDisplayname(): String = "Star Printer"
    override fun isConfigurable(): Boolean = true

    // The print mode is ignored; the line length comes from the settings.
    override fun getLineLength(mode: PrintMode?) = settings.lineLength
    override fun printReceipt(print: ReceiptToPrint?, retryHandler: ThrowableMapper?) = printerImpl.printReceipt(print, retryHandler)
    override fun printKitchenReceipt(print: OrderToPrint?, retryHandler: ThrowableMapper?) = printerImpl.printKitchenReceipt(print, retryHandler)
    override fun printDeliveryReceipt(print: DeliveryReceiptToPrint?, retryHandler: ThrowableMapper?) = printerImpl.printDeliveryReceipt(print, retryHandler)
    override fun printXReport(print: ReportToPrint?, retryHandler: ThrowableMapper?) = printerImpl.printXReport(print, retryHandler)
    override fun getPreferredKitchenLangCode(): String? = null
    override fun helperWillWorkOnNewThread() = false

    override fun printZReport(print: ReportToPrint?, retryHandler: ThrowableMapper?) = printerImpl.printZReport(print, retryHandler)

    override fun printLines(lines: List<String>, retryHandler: ThrowableMapper, mode: PrintMode?): Single<Any> {
        // Errors from the chain go to retryHandler under the name "printLines", and the work runs
        // on PrintHelper's scheduler.
        return RxHelper.supplyWithErrorHandling(Func0 {
            getConnection()
                    .doOnSuccess{
                        if (lines.isEmpty()) return@doOnSuccess
                        var line = lines.joinToString("\n")
                        var linesFeed = ""
                        // With feedLines 6 and lines ["a", "b"], the text sent is "a\nb" followed
                        // by six newlines; with feedLines 0 nothing is added.
                        for(i in 0 until settings.feedLines) {
                            linesFeed += "\n"
                        }
                        line = line.plus(linesFeed)
                        // The finally block publishes "onStop" even when printText or cutPaper
                        // throws because the connection has not reported itself connected.
                        try {
                            it.printText(line)

                            if (settings.cutPaper) {
                                it.cutPaper()
                            }
                        } finally {
                            closeConnect()
                        }
                    }.castToAny().compose(printerImpl.getSchedulerTransformer())
        }, retryHandler, "printLines", printerImpl.scheduler)
    }

    private fun getConnection(): Single<StarPrinterConnection> {
        return Single.fromCallable{
            // There is only one connection, bound to the application context, and its
            // ActivityMonitor is the channel that drives connecting and disconnecting.
            if(starPrinter == null)
                starPrinter = StarPrinterConnection(Application.getInstance(), ActivityMonitor())

            // Observable notifies observers synchronously, so the connection's update has already
            // called connect or set its pending-reconnect flag before this returns.
            starPrinter?.activityMonitor?.publishState("onStart")
            return@fromCallable starPrinter
        }
    }

    private fun closeConnect() {
        starPrinter?.activityMonitor?.publishState("onStop")
    }

    /**
     * The third entry contains embedded newlines and a sentence longer than the default
     * 52-character line length.
     */
    override fun test(retryHandler: ThrowableMapper, deviceType: HardwareRegister.DeviceType?) = printLines(listOf(
            "hello world", Date().toString(),
            "Test Multiline\nSecond Line\nThird line\n" +
                    "Just long line lorem ipsumLorem ipsum dolor sit " +
                    "amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt " +
                    "ut labore et dolore magna aliqua. Ut enim ad minim veniam" +
                    "\nAnd another line!"
    ), retryHandler, PrintMode.NORMAL)

    /**
     * No device is restored from an id.
     */
    override fun tryLoad(id: String?, deviceType: HardwareRegister.DeviceType?) = null

    override fun onUserSelect(): HardwareDevice = this

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, intent: Intent?): Boolean {
        return false
    }

    override fun openConfiguration(activity: BaseActivity?) {
        StarSettingsDialog(this).show()
    }

    override fun isHidden(endpoint: ServerEndpoints.Endpoint) = false

    val debugInfo: String
        get() = "nothing"

    /**
     * The caller changes the cached settings object in place, and then the whole object is stored
     * under SETTINGS_SP_KEY.
     */
    fun saveSettings(function: (StarSettings) -> Unit) {
        function(settings)
        AppSettings.setObjectSetting(SETTINGS_SP_KEY, settings)
    }

    companion object {
        const val LOG_TAG = "StarPrinter"
        /**
         * Initializing the companion creates the singleton and registers it, so the printer enters
         * HardwareRegister once, when this class is first loaded.
         */
        val instance = StarPrinter()

        init {
            HardwareRegister.registerPrinter(instance)
        }
    }
}
