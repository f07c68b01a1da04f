/*
 * Runs card sales and refunds on a Greenlight terminal by sending flat key/value requests through
 * a socket client built from GreenlightSettings. processPayment and processRefund each build the
 * same set of fields, send them through the client from getApiClient, and reject replies that
 * carry ErrorMsg or lack an "approved" ResponseCode. An approved reply is kept as JSON in
 * PinPadLocalData.additionalInfo. A refund reads TransID back out of that JSON to fill OriTransID,
 * so it needs the data saved by an earlier payment. Settings are loaded once per instance and
 * shared by every request; withSettings changes and saves them.
 */
package com.ixtavex.ypos.terminal.hardware.greenlight

import android.app.Activity
import android.content.Intent
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.ui.notImplemented
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.ui.observeOnMain
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Clock
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt.ReceiptTender
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator
import com.ixtavex.ypos.terminal.ui.base.BaseActivity

import java.math.BigDecimal

import org.joda.time.DateTime

import rx.Scheduler
import rx.Single

@Suppress("UNUSED_PARAMETER")
class GreenlightPinPad : PinPadPaymentService {

    private val utils = ThreadUtils.delayedHandler()
    private val scheduler: Scheduler = ThreadUtils.scheduler()

    override fun getDisplayname(): String = "Greenlight"

    override fun getId(): String = "GREENLIGHT_PIN_PAD"

    /**
     * warmUp and onEndShift do no work and succeed at once with an empty string.
     */
    override fun warmUp(): Single<Any> = Single.just("")

    override fun onEndShift(): Single<Any> = Single.just("")

    override fun isHidden(endpoint: ServerEndpoints.Endpoint?): Boolean = false

    override fun canAdjustTips(): Boolean = false

    override fun canPrintXReport(): Boolean = false

    override fun canRequestTips(): Boolean = false

    override fun isConfigurable(): Boolean = true

    /**
     * The device is never restored from a saved id; it is picked by the user through onUserSelect.
     */
    override fun tryLoad(priorId: String?, deviceType: HardwareRegister.DeviceType?): HardwareDevice? = null

    override fun onUserSelect(): HardwareDevice = self()

    override fun openConfiguration(activity: BaseActivity?) {
        // The `!!` throws NullPointerException when no activity is passed.
        ScaleSettingsDialog(this, activity!!).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, data: Intent?): Boolean = false
    override fun processPayment(receiptTender: ReceiptTender, orderContextForPinPad: OrderContextForPinPad): Single<PinPadLocalData> {
        val apiClient = getApiClient().flatMap {
            // Order numbers are zero-padded to at least six digits, e.g. 42 becomes "000042";
            // longer numbers stay as they are. The same value fills both InvoiceNo and PONumber.
            val orderNo = orderContextForPinPad.number.toString().padStart(6, '0')
            // A single Clock reading feeds both Date and Time, so the two fields describe the same
            // instant.
            val date = Clock.now()
            it.load(mapOf(
                    "TransactionType" to TransactionType.Sale.value,
                    "Amount" to receiptTender.tenderAmount,
                    "Date" to date.formatDate(),
                    "Time" to date.formatTime(),
                    "ClerkID" to "1",
                    "linked" to "",
                    "InvoiceNo" to orderNo,
                    "PONumber" to orderNo,
                    printEnableParam(),
                    "OriTransID" to ""
            ))
        }
        // checkErrors runs first, so a reply with ErrorMsg fails before ResponseCode is read. A
        // missing ResponseCode is not "approved" and also fails.
        val result = apiClient.checkErrors().map {
            val info = JsonUtils.toJson(it)
            if (BuildFlags.isBetaEnabled()) AppLogger.logDebug("GreenlightPinPad", "got answer on transaction $info")
            if (!"approved".equals(it["ResponseCode"], ignoreCase = true)) {
                throw PosFailThrowable(PosFail.fromGreenLightError("Transaction isn't approved"))
            }
            // The full reply is stored as JSON because processRefund later parses it for TransID.
            PinPadLocalData(receiptTender).apply { this.additionalInfo = JsonUtils.toJson(it) }
        }
        return result.observeOnMain()
    }
    /**
     * Loaded when the instance is built; getApiClient reads it on each call and withSettings
     * changes it in place.
     */
    val settings = GreenlightSettings.load()

    override fun processRefund(pinPadData: PinPadLocalData, orderContextForPinPad: OrderContextForPinPad): Single<PinPadLocalData> {
        val apiClient = getApiClient().flatMap {
            val orderNo = orderContextForPinPad.number.toString().padStart(6, '0')
            val date = Clock.now()
            // Parsing or lookup failures are thrown inside flatMap, so they reach the caller as an
            // error of the returned Single, not as a direct throw.
            val parsedInfo = JsonUtils.fromJson<Map<String, String>>(pinPadData.additionalInfo, JsonUtils.STRING_MAP_TYPE)
                    ?: throw PosFailThrowable(PosFail.fromGreenLightError("Cannot extract transaction info"))
            val transactionId = parsedInfo["TransID"]
                    ?: throw PosFailThrowable(PosFail.fromGreenLightError("Cannot extract transaction ID from info"))
            it.load(mapOf(
                    "TransactionType" to TransactionType.Refund.value,
                    "Amount" to pinPadData.amount,
                    "Date" to date.formatDate(),
                    "Time" to date.formatTime(),
                    "ClerkID" to "1",
                    "linked" to "",
                    "InvoiceNo" to orderNo,
                    "PONumber" to orderNo,
                    printEnableParam(),
                    "OriTransID" to transactionId
            ))
        }
        val result = apiClient.checkErrors().map {
            val info = JsonUtils.toJson(it)
            if (BuildFlags.isBetaEnabled()) AppLogger.logDebug("GreenlightPinPad", "got answer on transaction $info")
            if (!"approved".equals(it["ResponseCode"], ignoreCase = true)) {
                throw PosFailThrowable(PosFail.fromGreenLightError("Transaction isn't approved"))
            }
            // The refund result copies only the amount from the original data. It does not receive
            // the tender, unlike a payment result.
            PinPadLocalData().apply {
                amount = pinPadData.amount
                this.additionalInfo = JsonUtils.toJson(it)
            }
        }
        return result.observeOnMain()
    }

    override fun test(throwableMapper: ThrowableMapper?, deviceType: HardwareRegister.DeviceType?): Single<Any> {
        // Only beta builds send a live 0.01 sale with an order number from 0 to 39; other builds
        // pass the test without contacting the terminal.
        if (BuildFlags.isBetaEnabled()) {
            val fake = ReceiptTender().apply {
                tenderAmount = 0.01.toString().toBigDecimal()
            }
            val fakeOrder = OrderContextForPinPad(null).apply {
                this.number = (Math.random() * 40).toInt()
            }
            return processPayment(fake, fakeOrder).castToAny()
        }
        return Single.just("")
    }

    override fun requestTips(tipsVariants: List<DiscountCalculator>): Single<BigDecimal> = RxHelper.notSupported()

    override fun adjustTips(data: PinPadLocalData?, tender: ReceiptTender?): Single<PinPadLocalData> = RxHelper.notSupported()

    override fun printXReport(): Single<Any> = notImplemented()

    private fun getApiClient(): Single<SettingsSource> {
        // Fails with HARDWARE_IS_NOT_CONFIGURED when port is null or host is null or blank. A new
        // client is created for every request.
        if (settings.port == null || settings.host.isNullOrBlank()) {
            return Single.error(PosFailThrowable(PosFail.fromType(PosFailType.HARDWARE_IS_NOT_CONFIGURED).apply {
                putUserInfo("hardware_type", HardwareRegister.DeviceType.PIN_PAD)
            }))
        }
        return Single.just(GreenlightXmlSocketClient(settings))
    }

    /**
     * Applies the changes to the shared settings object and then saves it, so later requests use
     * the new host, port and print flag.
     */
    fun withSettings(operation: GreenlightSettings.() -> Unit) {
        settings.operation()
        settings.save()
    }

    fun self() = this

    companion object {

        /**
         * Creates one instance and registers it with HardwareRegister when the companion is
         * initialized.
         */
        private val sharedInstance = GreenlightPinPad().also { HardwareRegister.registerPinPad(it) }
    }

    private fun DateTime.formatDate(): String = dateFormatter.print(this)
    private fun DateTime.formatTime(): String = timeFormatter.print(this)

    private fun printEnableParam(): Pair<String, String> {
        // The expression yields "1" when printing is enabled and "0" otherwise.
        return "PrintEnable" to (if (settings.printEnabled) "1" else null ?: "0")
    }
}
