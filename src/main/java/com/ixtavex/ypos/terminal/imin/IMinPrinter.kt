/*
 * Drives the iMin built-in receipt printer, registered once with HardwareRegister, by handing
 * receipts, kitchen orders, delivery notes and reports to PrintHelper and by printing plain lines
 * itself. Every line print first passes through tryInitializeAndConnect. That step requests and
 * checks storage permission, creates one IMinConnection on first use and caches it in _conn, and
 * connects it only when it is not already connected. The chain runs under a 42-second timeout and
 * may be retried through the caller's ThrowableMapper. Settings are read lazily from AppSettings,
 * changed through saveSettings and edited in IMinSettingsDialog.
 */
package com.ixtavex.ypos.terminal.imin

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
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
import rx.Single
import rx.functions.Action1
import rx.functions.Func1
import unnamed.IMinConnection

class IMinPrinter : ReceiptPrinter, KitchenReceiptPrinter {
    override fun getPreferredKitchenLangCode(): String? = null

    companion object {

        const val LOG_TAG = "IMinPrinter"

        private val instance = IMinPrinter()

        init {
            HardwareRegister.registerPrinter(instance)
        }

    }

    override fun helperWillWorkOnNewThread() = false

    override fun tryLoad(id: String?, deviceType: HardwareRegister.DeviceType?): HardwareDevice? {
        return null
    }

    val SETTINGS_SP_KEY = "imin_settings_"
    /**
     * Loaded on first access from the object stored under SETTINGS_SP_KEY, or a fresh IMinSettings
     * with its field defaults when nothing is stored. The same object is then shared by every
     * reader.
     */
    val settings by lazy {
        AppSettings.getObjectSetting<IMinSettings>(SETTINGS_SP_KEY, IMinSettings::class.java) ?: IMinSettings.create()
    }

    /**
     * Scheduler on which the retry handler's signals are delivered before a retry.
     */
    private val printerScheduler = ThreadUtils.getUiSupplementaryScheduler()

    /**
     * Receipt-level jobs go to this helper, and its scheduler also runs the text print and
     * receives the permission result.
     */
    private val printHelper = PrintHelper(this)

    override fun warmUp(): Single<Any> {
        return Single.just("")
    }

    override fun onUserSelect(): HardwareDevice {
        return this
    }

    override fun getLineLength(printMode: PrintMode?): Int {
        // printMode is ignored: every mode gets settings.lineLength, which is 44 by default.
        return settings.lineLength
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

    override fun openConfiguration(activity: BaseActivity?) {
        IMinSettingsDialog(this).show()
    }

    fun saveSettings(function: IMinSettings.() -> Unit) {
        // Mutates the shared lazy settings object in place and then stores the whole object, so
        // current readers see the change at once and later loads read it back.
        function(settings)
        AppSettings.setObjectSetting(SETTINGS_SP_KEY, settings)
    }

    override fun test(retryHandler: ThrowableMapper, deviceType: HardwareRegister.DeviceType?): Single<Any> {
        // The third entry holds embedded line breaks and one line far longer than lineLength, and
        // the date makes each test print distinct.
        val testPrint = listOf("hello world",
                Date().toString(),
                "Test Multiline\nSecond Line\nThird line\nJust long line lorem ipsumLorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam\nAnd another line!")

        return printLines(testPrint, retryHandler, PrintMode.NORMAL)
    }

    override fun printLines(lines: List<String>, retryHandler: ThrowableMapper,
                            printMode: PrintMode?): Single<Any> {

        // Connects first, then makes one printText call with all lines joined by "\n", so an empty
        // list prints an empty string. Failures in that call go through
        // RxHelper.runWithErrorHandling with the retry handler, and the result is moved onto
        // PrintHelper's schedulers.
        return tryInitializeAndConnect(retryHandler)
                .flatMap { conn ->
                    RxHelper.runWithErrorHandling({
                        conn.printText(TextUtils.join("\n", lines), settings.fontSize, bold = false,
                                cutPaper = settings.emptySpaceAtEnd, cut = settings.cutPaper)
                    },
                            retryHandler, "PrintText", printHelper.scheduler)
                }
                .compose(printHelper.getSchedulerTransformer())
    }

    /**
     * Cached connection, created once by getOrInitConnection and reused by every later print.
     */
    private var _conn: IMinConnection? = null

    fun getDebugInfo(): String {
        return "nothing"
    }

    override fun getDisplayname(): String {
        return "IMin Printer"
    }

    override fun getId(): String {
        return "IMIN_PRINTER"
    }

    override fun isHidden(endpoint: ServerEndpoints.Endpoint): Boolean {
        return false
    }

    override fun isConfigurable(): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, data: Intent?): Boolean {
        return false
    }

    /**
     * Throwing inside doOnSuccess turns the permission result into an error, so a denial fails the
     * print before any connection is made.
     */
    private object PermissionCheck : Action1<Boolean> {
        override fun call(granted: Boolean) {
            checkStoragePermission(granted)
        }

        private fun checkStoragePermission(granted: Boolean) {
            if (!granted)
                throw PosFailThrowable("Permission denied storage")
        }
    }

    /**
     * Only the first result from the permission helper is used, because take(1).toSingle() ends
     * the stream after it.
     */
    private fun ensureGrantedPermission(): Single<Boolean> {
        return Application.getInstance().permissionHelper
                .requestPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                .observeOn(printHelper.scheduler)
                .take(1).toSingle()
    }

    /**
     * The order matters: the permission check must pass before the connection is created or
     * connected.
     */
    private fun ensureInitializedAndConnected(): Single<IMinConnection> {
        return ensureGrantedPermission()
                .doOnSuccess(PermissionCheck)
                .flatMap {
                    getOrInitConnection()
                }
                .flatMap(ConnectionEnsurer)
    }

    private object ConnectionEnsurer : Func1<IMinConnection, Single<IMinConnection>> {
        override fun call(connection: IMinConnection): Single<IMinConnection> {
            return ensureConnected(connection)
        }

        private fun ensureConnected(connection: IMinConnection): Single<IMinConnection> {
            // isConnected decides whether a connect round trip is needed, and an instance that is
            // already connected is reused without reconnecting.
            return if (connection.isConnected)
                Single.just(connection)
            else
                connection.connectAsSingle().map {
                    // replace return from connect with same connection
                    connection
                }
        }
    }


    private fun getOrInitConnection(): Single<IMinConnection> {
        // fromCallable defers the check until subscription, so each retry looks at _conn again and
        // reuses what an earlier attempt created.
        return Single.fromCallable(Callable {
            var localConn = _conn
            if (localConn == null) {
                localConn = IMinConnection(this)
                _conn = localConn
            }

            localConn
        })
    }

    private fun tryInitializeAndConnect(retryHandler: ThrowableMapper?): Single<IMinConnection> {
        return ensureInitializedAndConnected()
                .timeout(42, TimeUnit.SECONDS, Single.error(PosFailThrowable(PosFailType.UNABLE_CONNECT_TO_DEVICE)))
                .retryWhen { errors ->
                    // when a retry handler is given, it decides on each error whether to retry
                    retryHandler?.let {
                        // Each error is handed to the mapper: its first emission resubscribes the
                        // whole chain, and an error from it ends the print. Without a mapper the
                        // error stream itself is returned, so every error triggers a new attempt
                        // with no limit.
                        errors.flatMap { e ->
                            it.call(e)
                                    .take(1)
                                    .observeOn(printerScheduler)
                        }
                    }
                    ?: errors
                }
    }
}
