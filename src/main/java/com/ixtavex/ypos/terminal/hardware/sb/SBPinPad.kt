/*
 * Drives a USB card reader for card payments, refunds and end-of-shift runs, wrapping each step in
 * an RxJava Single. getConnection opens a reader session and emits a ConnectionHolder once the
 * reader opens. processTransaction then fills a TransactionRecord, and doCardReaderOperation hands
 * it to the reader and maps the completion data into PinPadLocalData, with receipt lines from
 * getLinesForPrint. The session is stopped after the reader reports completion, on unsubscribe,
 * and explicitly in the refund and test paths. The payment, refund, end-of-shift and test chains
 * run through composeSchedulersTimeout, and the single instance registers itself with
 * HardwareRegister when the companion object is initialised.
 */
package com.ixtavex.ypos.terminal.hardware.sb

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.util.Log

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.RxUtils
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.ui.AmountConverter
import com.ixtavex.ypos.terminal.common.ui.observeOnMain
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.PosHelper
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator
import com.ixtavex.ypos.terminal.ui.base.BaseActivity

import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import ru.pelveno.cardreaderlib.types.OperationType
import ru.pelveno.cardreaderlib.callbacks.TransactionCallback2
import ru.pelveno.cardreaderlib.model.TransactionRecord
import ru.pelveno.cardreaderlib.reader.BaseCardReader
import ru.pelveno.reader.session.CardReaderSession
import ru.pelveno.reader.session.listener.SessionListener
import ru.pelveno.reader.session.model.ReaderType

import ru.pelveno.cardreaderlib.readers.host.TransactionCompletionData

import rx.Scheduler
import rx.Single
import rx.SingleSubscriber
import rx.functions.Action1

class SBPinPad: PinPadPaymentService {

    override fun getId(): String = "SB_PIN_PAD"
    override fun getDisplayname(): String = "Сбербанк"
    override fun isConfigurable(): Boolean {
        return true
    }

    override fun canRequestTips(): Boolean {
        return false
    }

    override fun canAdjustTips(): Boolean {
        return false
    }

    override fun canPrintXReport(): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, data: Intent?): Boolean {
        return false
    }

    override fun tryLoad(deviceAddress: String?, deviceType: HardwareRegister.DeviceType?): HardwareDevice? {
        return null
    }

    /**
     * Assigning a new value persists it at once through SBSettings.save. The initial value comes
     * from SBSettings.load, which falls back to defaults.
     */
    var settings : SBSettings = SBSettings.load()
        set(value) {
            field = value
            value.save()
        }

    var context: Context = Application.getInstance()

    val debugInfo: String?
        get() = "sb nothing to say"


    companion object {
        private val LOG_TAG = "SBPinPad"

        val instance = SBPinPad()
        /**
         * Only this resultCode counts as success in CardOperationSubscriber; any other value fails
         * the Single.
         */
        const val RESULT_CODE_OK = 0

        /**
         * Registration runs when the companion object is first initialised, for example through a
         * read of instance.
         */
        init {
            HardwareRegister.registerPinPad(instance)
        }
    }

    /**
     * Turns the reader's receipt text into printReceiptCount copies of the same list of lines.
     * Literal escape sequences and real carriage returns are normalised to single newlines before
     * splitting, so "A\\r\\nB" gives [A, B]. Null text or a negative count returns null, and a
     * count of 0 returns an empty list. Any exception is logged and shown in an error dialog on
     * the UI thread, and null is returned.
     */
    private fun getLinesForPrint(text: String?): List<List<String>>? {
        if (text != null && settings.printReceiptCount >= 0) {
            try {
                // the receipt arrives with escaped line breaks and '=' signs
                val splitted =
                    text
                        .replace("\\r\\n", "\n")
                        .replace("\\r", "\n")
                        .replace("\\n", "\n")
                        .replace("\r", "")
                        .replace("\\u003d", "=")
                        .split("\n")
                        .toMutableList()

                // Every copy is the same list object, so all copies are identical.
                return ArrayList<List<String>>(settings.printReceiptCount).apply {
                    for (i in 0 until settings.printReceiptCount)
                        add(splitted)
                }
            } catch (e: Exception) {
                AppLogger.logException(e)
                PosHelper.runOnUiThread(ReportErrorTask(e))
            }

        }
        return null
    }

    /**
     * Wraps the error dialog in a Runnable so PosHelper.runOnUiThread can create it on the UI
     * thread.
     */
    private class ReportErrorTask(private val e: Exception) : Runnable {
        override fun run() {
            ErrorHandler.createErrorDialog(e)
        }
    }

    /**
     * Both subscription and the 90-second timeout run on this scheduler. The !! makes construction
     * fail if PosHelper returns null.
     */
    val pinPadScheduler: Scheduler = PosHelper.getUiSupplementaryScheduler()!!

    /**
     * Payments pass the tender and no stored data, so processTransaction takes the amounts from
     * the tender.
     */
    override fun processPayment(receiptTender: RestaurantOrderReceipt.ReceiptTender, orderContextForPinPad: OrderContextForPinPad): Single<PinPadLocalData> {
        return processTransaction(receiptTender, null, OperationType.PAYMENT)
    }


    /**
     * Refunds pass the data stored at payment, and processTransaction requires its
     * referenceNumber.
     */
    override fun processRefund(pinPadData: PinPadLocalData, orderContextForPinPad: OrderContextForPinPad): Single<PinPadLocalData> {
        return processTransaction(null, pinPadData, OperationType.REFUND)
    }

    /**
     * getConnection fills this holder: connection right after the session is created, and reader
     * from start(). The operation code reads both with !!, so holders must come from
     * getConnection.
     */
    class ConnectionHolder() {
        var reader: BaseCardReader? = null
        var connection: CardReaderSession? = null
    }

    /**
     * Opens a connection and builds a TransactionRecord from either the tender (payment) or the
     * stored pin pad data (refund). It runs the record on the reader and maps the completion data
     * into new PinPadLocalData. An exception thrown inside flatMap becomes an error of the
     * returned Single.
     */
    private fun processTransaction(receiptTender: RestaurantOrderReceipt.ReceiptTender?, pinPadData: PinPadLocalData?, operationType: OperationType): Single<PinPadLocalData> {

        return composeSchedulersTimeout(getConnection()
            .flatMap { holder ->

                val record = TransactionRecord()
                val tenderAmount: BigDecimal
                val tipsAmount: BigDecimal
                // If both arguments are given, the tender is used and pinPadData is ignored.
                if (receiptTender != null) {
                    tenderAmount = receiptTender.tenderAmount
                    tipsAmount = receiptTender.tipAmount ?: BigDecimal.ZERO
                }
                else {
                    // With neither argument the Single fails before any record is sent to the
                    // reader.
                    pinPadData ?: throw PosFailThrowable("No tender\\pinpad data passed to processTransaction")
                    tenderAmount = pinPadData.amount
                    tipsAmount = pinPadData.tipAmount ?: BigDecimal.ZERO

                    // On refund the reference number saved at payment goes into amountText. If it
                    // is blank the reader is stopped and the refund fails here, before anything is
                    // sent to the reader.
                    record.amountText = pinPadData.referenceNumber
                    if (record.amountText.isNullOrBlank()) {
                        holder.connection!!.stop()
                        throw PosFailThrowable(PosFailType.SB_CANNOT_REFUND_NO_INFO)
                    }
                }

                record.cardNumber = SbCodes.firstCode
                record.setExpiryDate(SbCodes.secondCode)
                record.setCardholderName("2")
                // Only the tender amount, in minor units, goes to the reader. Tips
                // are never sent and are only copied into the result.
                record.track2 = String.format("%s", AmountConverter.toMinorUnits(tenderAmount))
                // generateUnicalId returns a random non-negative decimal string below
                // Int.MAX_VALUE.
                record.rrn = generateUnicalId()
                record.transactionType = operationType

                doCardReaderOperation(record, holder).map { tr ->

                    PinPadLocalData().apply {
                        // Stores the whole completion data as snake-case JSON. If Gson fails, a
                        // small JSON object with the failure text is stored instead, so the
                        // payment result is still produced.
                        additionalInfo =
                            runCatching { JsonUtils.getSnakeCaseGsonNoDates().toJson(tr) }.fold(
                                onSuccess = { it },
                                onFailure = {
                                    AppLogger.logException(it)
                                    "{\"info\" : \"SBPinPad failed serialize to json. Reason:$it\"}"
                                })

                        // A missing authorization code becomes "?". referenceNumber keeps the
                        // reader's rrn, which a later refund reads back.
                        authCode = tr.authorizationCode ?: "?"
                        referenceNumber = tr.rrn
                        amount = tenderAmount
                        tipAmount = tipsAmount
                        // Null when the reader returns no receipt text or the copy count is
                        // negative.
                        linesForPrintN = getLinesForPrint(tr.receipt)
                    }
                }
            })
    }

    /**
     * Runs the reader's own request with no record, and castToAny discards the completion value.
     */
    override fun onEndShift(): Single<Any> {
        return composeSchedulersTimeout(getConnection().flatMap {
            doCardReaderOperation(null, it)
        }.castToAny())
    }

    override fun printXReport(): Single<Any> {
        return RxUtils.notSupported()
    }

    override fun requestTips(tipsVariants: List<DiscountCalculator>): Single<BigDecimal> {
        return RxUtils.notSupported()
    }

    override fun test(retryHandler: ThrowableMapper, hardwareType: HardwareRegister.DeviceType): Single<Any> {

        // Succeeds only if a reader opens before the timeout. After a one-second delay,
        // doOnSuccess runs connectionCloser with the holder.
        return composeSchedulersTimeout(getConnection()
            .delay(1, TimeUnit.SECONDS)
            .doOnSuccess(connectionCloser)
            .castToAny())
    }

    /**
     * Shared Action1 that stops the session of a ConnectionHolder. The cast throws for any other
     * value.
     */
    private object connectionCloser : Action1<Any> {
        override fun call(holder: Any) {
           (holder as ConnectionHolder).connection!!.stop()
        }
    }

    override fun warmUp() : Single<Any> {
        return Single.error(RuntimeException("Not supported"))
    }

    override fun onUserSelect(): HardwareDevice {
        return this
    }

    /**
     * Shown only when ServerEndpoints reports the Russian environment.
     */
    override fun isHidden(endpoint: ServerEndpoints.Endpoint): Boolean {
        return ! ServerEndpoints.isRussianEnv();
    }

    /**
     * activity must be non-null, or the !! throws.
     */
    override fun openConfiguration(activity: BaseActivity?) {
        SBSettingsDialog(this, activity!!).show()
    }

    override fun adjustTips(pinPadLocalData: PinPadLocalData, receiptTender: RestaurantOrderReceipt.ReceiptTender): Single<PinPadLocalData> {
        return Single.error(RuntimeException("Not supported"))
    }

    /**
     * Starts a D200 reader session and emits the holder once onReaderOpened fires. Device
     * discovery drives the steps. An empty device map or a failed reader ends in
     * UNABLE_CONNECT_TO_DEVICE; otherwise the first key of the map goes to sendCommand. Release
     * events are only logged.
     */
    private fun getConnection(): Single<ConnectionHolder> {
        return Single.create<ConnectionHolder>(Single.OnSubscribe { t ->

            var holder = ConnectionHolder()

            // The listener reads holder.connection, which is set here before start is called at
            // the end of this block.
            holder.connection = CardReaderSession(context, object : SessionListener {
                override fun onDevicesAttached(map: HashMap<String,UsbDevice>) {
                    Log.d(LOG_TAG, "onDeviceList " + map)
                    if (map.isEmpty()) {
                        t.onError(PosFailThrowable(PosFailType.UNABLE_CONNECT_TO_DEVICE).apply {
                            posFail.putInnerReason(R.string.no_available_devices)
                        })
                    } else {
                        // The device picked depends on HashMap key order. With one attached device
                        // it is that device.
                        holder.connection!!.sendCommand(map.keys.toTypedArray()[0]);
                    }

                }

                override fun onReaderOpened(reader: BaseCardReader) {
                    Log.d(LOG_TAG, "on connected " + reader)
                    t.onSuccess(holder)
                }

                override fun onReaderReleased(reader: BaseCardReader) {
                    Log.w(LOG_TAG, "on disconnected " + reader)
                }

                override fun onReaderFailed(reader: BaseCardReader) {
                    Log.e(LOG_TAG, "onConnectedError " + reader)
                    t.onError(PosFailThrowable(PosFailType.UNABLE_CONNECT_TO_DEVICE))
                }
            })
            holder.reader = holder.connection!!.start(ReaderType.D200)

        })
    }

    /**
     * Bridges the reader's callback to a Single. A resultCode equal to RESULT_CODE_OK succeeds,
     * and any other code fails with a RuntimeException naming the code, so resultCode=4 gives
     * "Operation failed, resultCode=4". In both cases the session is stopped afterwards, and a
     * failing stop is only logged.
     */
    protected class CardOperationSubscriber(private val holder: ConnectionHolder,
                                            private val record: TransactionRecord?
    )  : Single.OnSubscribe<TransactionCompletionData> {
        override fun call(subscriber: SingleSubscriber<in TransactionCompletionData>) {

            val callback: TransactionCallback2 = object : TransactionCallback2 {
                override fun onTransactionCompleted(transactionCompletionData: TransactionCompletionData) {

                    transactionCompletionData.resultCode.let {
                        if (it == RESULT_CODE_OK) {
                            subscriber.onSuccess(transactionCompletionData)
                        } else {
                            subscriber.onError(RuntimeException("Operation failed, resultCode=" + it))
                        }
                    }

                    // The stop runs after the subscriber is signalled. The doOnUnsubscribe in
                    // doCardReaderOperation may also stop the session.
                    try {
                        holder.connection!!.stop()
                    }
                    catch(ex : Exception) {
                        AppLogger.logException(ex)
                    }
                }
            }

            // without a record the reader runs its own request (end of shift)
            if (record != null)
                holder.reader!!.setHandlerForTransaction(record, callback)
            else
                holder.reader!!.onRequest(callback)
        }
    }

    private fun doCardReaderOperation(record: TransactionRecord?,
                                      holder: ConnectionHolder
    ): Single<TransactionCompletionData> {
        // Unsubscribing, as the timeout does, stops the reader too.
        return Single.create<TransactionCompletionData>(CardOperationSubscriber(holder, record))
            .doOnUnsubscribe { holder.connection!!.stop() }
    }

    /**
     * Math.random() lies in [0, 1), so the result runs from 0 to Int.MAX_VALUE - 1. For example,
     * 0.5 gives 1073741823.
     */
    private fun generateUnicalId(): String {
        return "" + (Math.random() * Int.MAX_VALUE).toInt().toString()
    }

    /**
     * subscribeOn moves subscription, and with it the session start, onto pinPadScheduler.
     * observeOnMain delivers success, error or the TimeoutException raised after 90 seconds on the
     * main thread.
     */
    private fun <T> composeSchedulersTimeout(single: Single<T>): Single<T> {
        return single
                .timeout(90, TimeUnit.SECONDS, pinPadScheduler)
                .subscribeOn(pinPadScheduler)
                .observeOnMain()
    }
}
