/*
 * Adapts Belvino's receipt-printing service to the app's ReceiptPrinter and KitchenReceiptPrinter
 * interfaces. Receipt, kitchen, delivery and report jobs are handed to a PrintHelper built around
 * this printer. printLines and test instead go through tryInitializeAndConnect, which requests
 * storage permissions, gets the one cached BelvinoReceiptConnection, binds it if needed, and
 * applies a timeout and optional retry before printing. Settings are read lazily from AppSettings,
 * and saveSettings changes that same object in place and then persists it.
 */
package com.ixtavex.ypos.terminal.belvino

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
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
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import rx.Scheduler
import rx.Single

class BelvinoPrinter : ReceiptPrinter, KitchenReceiptPrinter {
    /**
     * Storage key shared by the lazy settings loader and saveSettings, so both read and write the
     * same stored object.
     */
    private val SETTINGS_SP_KEY = "belvino_printer_settings_"

    companion object {
        const val LOG_TAG = "BelvinoPrinter"
        /**
         * Created eagerly, and registered with HardwareRegister when the companion object is first
         * initialized, which happens once per class load.
         */
        private val instance: BelvinoPrinter = BelvinoPrinter()
        init {
            HardwareRegister.registerPrinter(instance)
        }
    }

    /**
     * Used only to observe the retry handler's signals in tryInitializeAndConnect.
     */
    private val printerScheduler: Scheduler = ThreadUtils.getUiSupplementaryScheduler()
    /**
     * Besides the document print methods, printLines and ensureGrantedPermission also use this
     * helper's scheduler and scheduler transformer.
     */
    private val printHelper = PrintHelper(this)
    /**
     * Loaded on first access: the stored object if there is one, otherwise a new object with
     * defaultUpdater applied. These defaults are not written to storage until saveSettings runs.
     */
    val settings: BelvinoPrinterSettings by lazy { AppSettings.getObjectSetting(SETTINGS_SP_KEY, BelvinoPrinterSettings::class.java) ?: BelvinoPrinterSettings.create().also(BelvinoPrinterSettings.defaultUpdater::apply) }

    /**
     * Set only by getOrInitConnection and never cleared here, so a disconnected connection is
     * reused and rebound.
     */
    private var _conn: BelvinoReceiptConnection? = null

    /**
     * Completes at once with an empty string; binding is put off until the first print.
     */
    override fun warmUp(): Single<Any> {
        
        return Single.just("")
    }

    override fun onUserSelect(): HardwareDevice {
        return this
    }

    override fun isConfigurable(): Boolean = true

    /**
     * The mode is ignored, so every mode uses the configured width.
     */
    override fun getLineLength(mode: PrintMode?): Int {
        return settings.lineLength
    }

    override fun getPreferredKitchenLangCode(): String? {
        return null
    }

    override fun printReceipt(print: ReceiptToPrint?, retryHandler: ThrowableMapper?): Single<Any> {
        return printHelper.printReceipt(print, retryHandler)
    }

    override fun printKitchenReceipt(print: OrderToPrint?, retryHandler: ThrowableMapper?): Single<Any> {
        return printHelper.printKitchenReceipt(print, retryHandler)
    }

    override fun printDeliveryReceipt(print: DeliveryReceiptToPrint?, retryHandler: ThrowableMapper?): Single<Any> {
        return printHelper.printDeliveryReceipt(print, retryHandler)
    }

    override fun printXReport(print: ReportToPrint?, retryHandler: ThrowableMapper?): Single<Any> {
        return printHelper.printXReport(print, retryHandler)
    }

    override fun printZReport(print: ReportToPrint?, retryHandler: ThrowableMapper?): Single<Any> {
        return printHelper.printZReport(print, retryHandler)
    }

    override fun tryLoad(name: String?, deviceType: HardwareRegister.DeviceType?): HardwareDevice? {
        return null
    }

    override fun helperWillWorkOnNewThread(): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, intent: Intent?): Boolean {
        return false
    }

    override fun openConfiguration(activity: BaseActivity?) {
        // The activity argument is not used; the dialog gets only this printer.
        BelvinoSettingsDialog(this).show();
    }

    /**
     * The lambda changes the same lazily loaded instance that printLines reads, so the change
     * takes effect before the whole object is written back.
     */
    fun saveSettings(function: BelvinoPrinterSettings.() -> Unit) {
        function(settings)
        AppSettings.setObjectSetting(SETTINGS_SP_KEY, settings)
    }

    override fun test(retryHandler: ThrowableMapper, deviceType: HardwareRegister.DeviceType?): Single<Any> {
        // Goes through the normal printLines path, so a test also covers the permission prompt,
        // binding and the current settings.
        return printLines(listOf("hello world", Date().toString(), "Test Multiline\nSecond Line\nThird line\nJust long line lorem ipsumLorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam\nAnd another line!"), retryHandler, PrintMode.NORMAL)
    }

    override fun printLines(lines: List<String>, retryHandler: ThrowableMapper, mode: PrintMode?): Single<Any> {
        // The print call runs inside RxHelper.runWithErrorHandling with the same retry handler, on
        // printHelper's scheduler.
        return tryInitializeAndConnect(retryHandler)
            .flatMap { conn -> RxHelper.runWithErrorHandling({
                // autoFeed selects the bitmap path, which uses fontSize and paperWidth. Otherwise
                // text lines are sent with emptyLines blank lines appended. Neither path uses the
                // other's settings.
                if (settings.autoFeed) {
                    conn.printBitmap(lines, settings.fontSize, settings.paperWidth)
                } else {
                    conn.printReceipt(lines, settings.emptyLines)
                }
            }, retryHandler, "PrintText", printHelper.scheduler) }
            .compose(printHelper.getSchedulerTransformer())
    }

    private fun ensureGrantedPermission(): Single<Boolean> {
        // Asks for both storage permissions and takes the first permission result as the Single's
        // value. A false result is turned into an error in ensureInitializedAndConnected.
        return Application.getInstance().permissionHelper.requestPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .observeOn(printHelper.scheduler).take(1).toSingle()
    }

    private fun tryInitializeAndConnect(retryHandler: ThrowableMapper?): Single<BelvinoReceiptConnection> {
        // The timeout wraps the whole chain, including the permission prompt and the bind.
        // retryWhen sits after it, so each resubscription gets a fresh 42-second window. With a
        // handler, each failure is passed to it, and its first emission, observed on
        // printerScheduler, triggers a new attempt.
        return ensureInitializedAndConnected()
            // fail operation after 42 sec of failed connecting
            .timeout(42, TimeUnit.SECONDS, Single.error(PosFailThrowable(PosFailType.UNABLE_CONNECT_TO_DEVICE)))
            .retryWhen { if (retryHandler == null) it else it.flatMap { retryHandler.call(it).take(1).observeOn(printerScheduler) } }
    }

    private fun ensureInitializedAndConnected(): Single<BelvinoReceiptConnection> {
        // Order matters: permissions first, then the cached connection, then binding only if it is
        // not already bound.
        return ensureGrantedPermission()
            .doOnSuccess {
                if (!it) {
                    // Throwing inside doOnSuccess turns the denied result into an error of this
                    // Single.
                    throw PosFailThrowable("Permission denied storage")
                }
            }
            .flatMap { getOrInitConnection() }
            .flatMap { connection ->
                when {
                    // An already bound connection skips binding. Otherwise the Boolean from
                    // connectAsSingle is discarded and the connection itself is emitted.
                    connection.isConnected() -> Single.just(connection)
                    else -> connection.connectAsSingle().map { connection }
                }
            }
    }

    /**
     * One BelvinoReceiptConnection is created on first subscription and cached in _conn, so every
     * print reuses the same binding.
     */
    private fun getOrInitConnection(): Single<BelvinoReceiptConnection> {
        // fromCallable puts off creating the connection until subscription, so building the chain
        // has no effect on its own.
        return Single.fromCallable(Callable {
            var conn = _conn
            if (conn == null) {
                conn = BelvinoReceiptConnection()
                _conn = conn
            }
            conn
        })
    }

    fun getDebugInfo(): String {
        return "nothing"
    }

    override fun getDisplayname(): String {
        return "Belvino Printer"
    }

    override fun getId(): String {
        return "BELVINO_PRINTER"
    }

    override fun isHidden(endpoint: ServerEndpoints.Endpoint): Boolean {
        return false
    }
}
