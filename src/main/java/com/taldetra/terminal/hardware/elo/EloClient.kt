/*
 * Drives the printer, customer-facing display and cash drawer of an Elo device through the Elo API
 * adapter. When the companion object initializes, one shared instance is registered for all four
 * hardware roles. Each direct operation gets an EloConnection from getConnection, checks the
 * device inventory for the needed hardware, makes the adapter calls and then lets closeConnect
 * decide whether to send "onStop". Receipts and reports are handed to PrintHelper. Settings are
 * saved only when the property is reassigned, so edits made in place go through applySettings.
 */
package com.taldetra.terminal.hardware.elo

import android.app.Activity
import android.content.Intent
import com.brivetor.device.DeviceManager
import com.jalmetro.miami.testapp.apiadapter.ApiAdapterFactory
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.ServerEndpoints.Endpoint
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import com.ixtavex.ypos.terminal.hardware.CashDrawer
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.HardwareRegister.DeviceType
import com.ixtavex.ypos.terminal.hardware.KitchenReceiptPrinter
import com.ixtavex.ypos.terminal.hardware.PrintMode
import com.ixtavex.ypos.terminal.hardware.ReceiptPrinter
import com.ixtavex.ypos.terminal.hardware.TextDisplayDevice
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint
import com.ixtavex.ypos.terminal.hardware.receipt.PrintHelper
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Single
import rx.functions.Action1
import rx.functions.Func0
import java.util.Date
import java.util.concurrent.Callable

class EloClient : CashDrawer, TextDisplayDevice, ReceiptPrinter, KitchenReceiptPrinter {
    /**
     * Loaded once at construction. The setter saves on every assignment, but changing a field of
     * the current object directly is not saved until the property is reassigned.
     */
    var settings : EloSettings = EloSettings.load()
        set(value) {
            field = value
            field.save()
        }
    /**
     * Cached adapter connection, filled only by callers that ask to keep the connection. It is
     * volatile so that a connection stored on one scheduler thread is visible on the others.
     */
    @Volatile
    private var connection: EloConnection? = null

    /**
     * Both getSchedulerTransformer and the supplyWithErrorHandling calls below use this printer
     * scheduler.
     */
    val printHelper: PrintHelper = PrintHelper(this).apply { scheduler = ThreadUtils.printerScheduler() }



    companion object {
        /**
         * Runs once, when the class is initialized, so the same instance serves as printer, cash
         * drawer, LCD and kitchen printer.
         */
        init {
            // This is for auto registration
            val client = EloClient()
            HardwareRegister.registerPrinter(client)
            HardwareRegister.registerCashDrawer(client)
            HardwareRegister.registerLcd(client)
            HardwareRegister.registerKitchenPrinter(client)

        }
    }

    override fun showText(text: String): Single<Any> {
        return getConnection(settings.keepConnection).doOnSuccess(Action1 {
            // A throw inside doOnSuccess reaches the subscriber as an error of the returned
            // Single.
            if (!it.inventory.hasCfd()) {
                throw PosFailThrowable("Elo has no consumer faced display")
            }
            it.api.cfdClear()
            it.api.cfdSetBacklight(true)
            it.api.cfdSetLine(1, text)
            closeConnect(it, null)
        }).castToAny().compose(printHelper.getSchedulerTransformer())
    }

    internal fun closeConnect(eloConnection: EloConnection, forceKeepConnect: Boolean?) {
        // A null override falls back to the general setting. For example, with keepConnection true
        // and keepConnectionCashDrawer false, printing keeps the adapter open, but opening the
        // drawer sends "onStop".
        if (!(forceKeepConnect?: settings.keepConnection)) {
            eloConnection.api.activityMonitor.onActivityEvent("onStop")
        }
    }

    override fun isConfigurable(): Boolean = true

    override fun warmUp(): Single<Any> {
        // There is nothing to prepare, so this succeeds at once with an empty string.
        return Single.just("")
    }

    override fun openCashDrawer(errorHandler: ThrowableMapper): Single<Any> {
        return RxHelper.supplyWithErrorHandling(Func0 {
            // The drawer keeps the connection only when both flags are on, and this same value is
            // passed to closeConnect so that the open and close decisions match.
            val keepConnect = settings.keepConnectionCashDrawer && settings.keepConnection
            getConnection(keepConnect).doOnSuccess(Action1 {
                if (!it.inventory.hasCashDrawer()) {
                    throw PosFailThrowable("Elo has no cash drawer")
                }
                it.api.openCashDrawer()
                closeConnect(it, keepConnect)

            }).castToAny().compose(printHelper.getSchedulerTransformer())
        }, errorHandler, "openCashDrawer", printHelper.scheduler)
    }

    override fun printKitchenReceipt(toPrint: OrderToPrint?, errorHandler: ThrowableMapper?): Single<Any> {
        return printHelper.printKitchenReceipt(toPrint, errorHandler)
    }

    override fun printReceipt(toPrint: ReceiptToPrint?, errorHandler: ThrowableMapper?): Single<Any> {
        return printHelper.printReceipt(toPrint, errorHandler)
    }

    override fun printXReport(toPrint: ReportToPrint?, errorHandler: ThrowableMapper?): Single<Any> {
        return printHelper.printXReport(toPrint, errorHandler)
    }

    override fun getId(): String? = "ELO_CLIENT"

    override fun helperWillWorkOnNewThread(): Boolean {
        return false
    }

    override fun onUserSelect(): HardwareDevice {
        return this
    }

    override fun getDisplayname(): String? = "Elo"

    override fun getLineLength(printMode: PrintMode?): Int {
        return settings.lineLength
    }

    override fun printZReport(toPrint: ReportToPrint?, errorHandler: ThrowableMapper?): Single<Any> {
        return printHelper.printZReport(toPrint, errorHandler)
    }

    /**
     * Hidden only in the Russian environment, and only when the beta flag is off.
     */
    override fun isHidden(endpoint: Endpoint?): Boolean {
        return ServerEndpoints.isRussianEnv() && !BuildFlags.isBetaEnabled()
    }

    override fun openConfiguration(activity: BaseActivity) {
        EloSettingsDialogShower(activity, this).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, intent: Intent?): Boolean {
        return false
    }

    override fun tryLoad(name: String?, deviceType: HardwareRegister.DeviceType?): HardwareDevice? {
        return null
    }

    override fun test(errorHandler: ThrowableMapper, deviceType: HardwareRegister.DeviceType?): Single<Any> {
        // Each role gets its own check. The printers print a greeting and the current date, and an
        // unknown or null type succeeds without touching the device.
        return when (deviceType) {
            DeviceType.PRINTER -> printLines(listOf("Hello world", "${Date()}"), errorHandler, PrintMode.NORMAL)
            DeviceType.LCD -> showText("Test Lcd")
            DeviceType.CASH_DRAWER -> openCashDrawer(errorHandler)
            DeviceType.KITCHEN_PRINTER -> printLines(listOf("Hello kitchen", "${Date()}"), errorHandler, PrintMode.NORMAL)
            else -> Single.just("")
        }
    }

    override fun getPreferredKitchenLangCode(): String? = null

    override fun printDeliveryReceipt(toPrint: DeliveryReceiptToPrint?, errorHandler: ThrowableMapper?): Single<Any> {
        return printHelper.printDeliveryReceipt(toPrint, errorHandler)
    }

    override fun printLines(lines: List<String>?, errorHandler: ThrowableMapper, printMode: PrintMode?): Single<Any> {
        return RxHelper.supplyWithErrorHandling(Func0 {
            // The connection is kept as the keep-connection setting says, which closeConnect follows.
            getConnection(settings.keepConnection).doOnSuccess(Action1 {
                if (!it.inventory.hasPrinter()) {
                    throw PosFailThrowable("Elo has no printer")
                }
                // A null or empty list succeeds after the printer check, without printing or
                // cutting.
                if (lines.isNullOrEmpty()) {
                    return@Action1
                }

                val contentToPrint = lines!!.joinToString("\n")
                var additions = ""
                (0 until settings.emptyLinesAtEnd).forEach {
                    additions += "\n"
                }
                it.api.print(contentToPrint + additions)
                // The cut happens after the blank lines have fed the paper.
                if (settings.cutPaper) {
                    it.api.cutPaper()
                }
                closeConnect(it, null)

            }).castToAny().compose(printHelper.getSchedulerTransformer())
        }, errorHandler, "printLines", printHelper.scheduler)
    }

    /**
     * fromCallable defers the lookup until subscription, so each subscriber gets its own lookup on
     * the scheduler applied by the caller.
     */
    internal fun getConnection(keepConnection: Boolean = false): Single<EloConnection> {
        return Single.fromCallable(Callable {
            wrapLinkageError {
                // The cached connection is returned only when the caller also wants to keep it. A
                // call with keepConnection false builds a fresh adapter and leaves the cache as it
                // is.
                if (connection != null && keepConnection) return@Callable connection!!
                val inventory = DeviceManager.getInventory(Application.getInstance())
                // The platform is checked before the adapter factory is asked for an instance, so
                // unsupported hardware fails with this message first.
                if (!inventory.isEloSdkSupported) throw PosFailThrowable("Platform not recognized or supported by Elo")
                val instance = ApiAdapterFactory.getInstance(Application.getInstance())
                        ?: throw PosFailThrowable("Cannot find support for this platform #1")
                val adapter = instance.getApiAdapter(inventory)
                        ?: throw PosFailThrowable("Cannot find support for this platform #2")
                // This "onStart" pairs with the "onStop" that closeConnect sends when the
                // connection is not kept.
                adapter.activityMonitor.onActivityEvent("onStart")
                EloConnection(adapter, inventory).also {
                    if (keepConnection) {
                        connection = it
                    }
                }
            }
        })
    }

    /**
     * A missing SDK class surfaces as a LinkageError, which RxJava treats as fatal and rethrows.
     * Wrapping it in a RuntimeException lets it arrive as an ordinary onError instead.
     */
    private inline fun <T> wrapLinkageError(body: () -> T): T {
        return try {
            body()
        } catch (e: LinkageError) {
            throw RuntimeException(e)
        }
    }

    /**
     * The block mutates the current object, and the self-assignment afterwards runs the setter,
     * which saves it.
     */
    fun applySettings(function: EloSettings.() -> Unit) {
        function(settings)
        settings = settings
    }

    fun getDebugInfo(): String {
        return "Elo nothing to say"
    }

}
