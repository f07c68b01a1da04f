/*
 * Drives the PAX terminal's built-in printer as a kitchen receipt printer. printLines sends text
 * to POSLinkPrinter on the io scheduler and turns any non-success reply into a PosFailThrowable.
 * Receipts and reports are handed to a PrintHelper built with this printer. One instance exists,
 * and it registers itself with HardwareRegister only when the manufacturer is exactly "PAX".
 */
package com.taldetra.terminal.hardware.pax

import android.app.Activity
import android.content.Intent
import android.os.Build
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.KitchenReceiptPrinter
import com.ixtavex.ypos.terminal.hardware.PrintMode
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint
import com.ixtavex.ypos.terminal.hardware.receipt.PrintHelper
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import com.pax.poslink.peripheries.POSLinkPrinter
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.schedulers.Schedulers

/**
 * The printer built into a PAX terminal, reached through POSLink's printer periphery. Receipts and
 * reports are laid out by PrintHelper at the line length of PAXPrinterSettings.
 */
class PAXPrinter private constructor() : KitchenReceiptPrinter {
    /**
     * Loaded once, when the single instance is made. getLineLength and test read it on every call,
     * so replacing it takes effect at once.
     */
    var settings: PAXPrinterSettings = PAXPrinterSettings.load()
    private val helper = PrintHelper(this)

    /**
     * The lines are joined with newlines plus a final newline, so ["A","B"] prints "A\nB\n". The
     * blocking print runs on Schedulers.io(), and the outcome is delivered on the main thread.
     */
    override fun printLines(lines: List<String>, throwableMapper: ThrowableMapper, printMode: PrintMode?): Single<Any> =
            RxHelper.runWithErrorHandling(Action0 {
                val result = POSLinkPrinter.getInstance(Application.getInstance()).print(lines.joinToString("\n", postfix = "\n"))
                // Only code "000000" counts as success. A null result still fails, and the error
                // text then reads "Code: null" and "Message: null".
                if (result == null || result.code != "000000") {
                    // The throw happens inside the Action0, so it reaches the caller through
                    // runWithErrorHandling with the caller's throwableMapper.
                    throw PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.printer),
                            "PAX printer error\nCode: ${result?.code}\nMessage: ${result?.message}"))
                }
            }, throwableMapper, "PAXPrint", Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * These five methods only delegate to the helper with the caller's mapper.
     */
    override fun printReceipt(receipt: ReceiptToPrint, mapper: ThrowableMapper): Single<Any> = helper.printReceipt(receipt, mapper)

    override fun printKitchenReceipt(order: OrderToPrint, mapper: ThrowableMapper): Single<Any> = helper.printKitchenReceipt(order, mapper)

    override fun printDeliveryReceipt(receipt: DeliveryReceiptToPrint, mapper: ThrowableMapper): Single<Any> = helper.printDeliveryReceipt(receipt, mapper)

    override fun printXReport(report: ReportToPrint, mapper: ThrowableMapper): Single<Any> = helper.printXReport(report, mapper)

    override fun printZReport(report: ReportToPrint, mapper: ThrowableMapper): Single<Any> = helper.printZReport(report, mapper)

    /**
     * printMode is ignored, so every mode gets the same line length.
     */
    override fun getLineLength(printMode: PrintMode?) = settings.lineLength

    /**
     * The test page is the display name followed by a dashed rule one line long, for example 32
     * dashes at lineLength 32.
     */
    override fun test(mapper: ThrowableMapper, type: HardwareRegister.DeviceType?): Single<Any> =
            printLines(listOf(getDisplayname(), "-".repeat(settings.lineLength)), mapper, PrintMode.NORMAL)

    /**
     * There is nothing to warm up, so this succeeds at once with Utilities.ignoreToken.
     */
    override fun warmUp(): Single<Any> = Single.just(Utilities.ignoreToken)

    override fun openConfiguration(activity: BaseActivity) {
        PAXPrinterConfigurationDialogShower(activity, this).show()
    }

    override fun isConfigurable() = true

    override fun getDisplayname() = "PAX Printer"

    override fun getId() = "PAXPrinter"

    /**
     * Returns null for any id or type. The device is obtained through onUserSelect, which hands
     * back this same instance.
     */
    override fun tryLoad(id: String?, type: HardwareRegister.DeviceType?): HardwareDevice? = null

    override fun onUserSelect(): HardwareDevice = this

    override fun isHidden(selected: ServerEndpoints.Endpoint?) = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, data: Intent?) = false

    override fun helperWillWorkOnNewThread() = false

    override fun getPreferredKitchenLangCode(): String? = null

    companion object {
        /**
         * With a private constructor and this eager instance, every caller shares one printer and
         * one settings object.
         */
        private val instance = PAXPrinter()

        /**
         * This runs when the companion is initialised. On other manufacturers the instance still
         * exists but is never registered.
         */
        init {
            // Like the PAX cash drawer, it is offered only on PAX hardware.
            if (Build.MANUFACTURER == "PAX") HardwareRegister.registerPrinter(instance)
        }
    }
}
