/*
 * Implements the pin pad service for eConduit. The single instance loads its settings once, and
 * they change only through updateSettings, which saves after each change. Sale and refund both go
 * through runCommand. It checks the settings and builds an API client. It then shows a status
 * dialog for the reference id and runs an ECTransactionHandler until the handler finishes or a
 * CANCEL_TRANSACTION for that id arrives. Tips and X reports are not supported, ending a shift
 * closes the batch, and test checks the API status. The instance registers itself with
 * HardwareRegister when the companion object is initialised.
 */
package com.ixtavex.ypos.terminal.hardware.econduit

import android.app.Activity
import android.content.Intent
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Notifications
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.hardware.HardwareDevice
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECAdditionalInfo
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECPinPadLocalData
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECSettings
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import java.math.BigDecimal
import java.util.UUID
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Single
import rx.subjects.PublishSubject

/**
 * The eConduit cloud pin pad. The terminal is paired through PairTerminalDialog; each sale or
 * refund then runs through ECTransactionHandler while ECStatusFragment shows its progress and
 * offers a cancel.
 */
class EConduitPinPad private constructor() : PinPadPaymentService {

    /**
     * Parameter names of the transaction requests.
     */
    object TransactionKeys {
        const val refIdKey = "refID"
        const val commandKey = "command"
        const val amountKey = "amount"
        const val dateKey = "date"
    }

    /**
     * Read once when the instance is created; the private setter means the object changes only in
     * place, through updateSettings.
     */
    var settings: ECSettings = ECSettings.load()
        private set

    /**
     * Changes the settings in place and saves them.
     */
    fun updateSettings(change: ECSettings.() -> Unit) {
        // The lambda runs with the settings as its receiver, e.g. updateSettings { clientRefId =
        // id } sets one field, and the save that follows makes the change last.
        settings.change()
        settings.save()
    }

    /**
     * The mock API when the settings ask for it, otherwise the server named by the
     * E_CONDUIT_API_URL setting; both log their traffic.
     */
    fun loadApiClient(): Single<ECConduitApi> = Single.fromCallable {
        // A new client is built each time the Single is subscribed, so a changed mock flag or URL
        // setting takes effect on the next call.
        val api: ECConduitApi = if (settings.mockApi) MockEConduitApi(this) else Retrofit.Builder()
                .baseUrl(AppSettings.getStringSetting(API_URL_SETTING, DEFAULT_API_URL))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ECConduitApi::class.java)
        LoggingEConduitApi(api)
    }

    /**
     * The sale's transactions are kept in the payment's additionalInfo, where a refund finds them.
     */
    override fun processPayment(tender: RestaurantOrderReceipt.ReceiptTender, orderContext: OrderContextForPinPad?): Single<PinPadLocalData> {
        // A fresh random UUID is the reference id of each sale, so its status dialog and cancel
        // apply to this sale only.
        return runCommand("sale", ECPinPadLocalData(tender), UUID.randomUUID().toString()).map { sale ->
            val collector = ECPinPadLocalData().apply { amount = BigDecimal.ZERO; authCode = ""; referenceNumber = "" }
            // The cast relies on the transaction handler emitting ECPinPadLocalData; any other
            // subtype fails here with a ClassCastException.
            collector.collect(sale as ECPinPadLocalData)
            PinPadLocalData(tender).apply { collector.applyToTarget(this) }
        }
    }

    /**
     * Refunds the amount against the sale's transaction, named by its reference id.
     */
    override fun processRefund(localData: PinPadLocalData, orderContext: OrderContextForPinPad?): Single<PinPadLocalData> {
        // The last recorded transaction is the one refunded. A parse error raised as a
        // RuntimeException becomes CANNOT_PARSE, and a null info, a null list or an empty list
        // becomes LACK_OF_TRANSACTIONS.
        val sale = try {
            JsonUtils.fromJson(localData.additionalInfo, ECAdditionalInfo::class.java)?.transactions?.lastOrNull()
        } catch (e: RuntimeException) {
            return Single.error(PosFailThrowable(PosFailType.E_CONDUIT_CANNOT_PARSE_TRANSACTION_INFO))
        } ?: return Single.error(PosFailThrowable(PosFailType.E_CONDUIT_INFO_LACK_OF_TRANSACTIONS_FOR_REFUND))
        val refId = sale.refID ?: return Single.error(PosFailThrowable(PosFailType.E_CONDUIT_TRANSACTION_LACK_OF_DATA_FOR_REFUND))
        val data = ECPinPadLocalData()
        // Only the amount is carried over. The sale's refID becomes this command's reference id,
        // so the refund's dialog and cancel are keyed to it.
        data.amount = localData.amount
        return runCommand("refund", data, refId)
    }

    /**
     * One transaction: the status dialog is keyed by the request reference id, its cancel ends
     * the transaction, and TRANSACTION_DONE closes it however the transaction ends.
     */
    private fun runCommand(command: String, data: ECPinPadLocalData, refId: String): Single<PinPadLocalData> {
        // Transactions need both pairing readiness and the client reference id, while test checks
        // only readiness.
        if (!settings.isReadyToPaymentRequests() || !settings.isClientRefIdSet()) {
            return Single.error(PosFailThrowable(PosFail.fromHardwareIsNotConfigured(HardwareRegister.DeviceType.PIN_PAD)))
        }
        // Emits when a matching cancel notification arrives; takeUntil then ends the Single before
        // the handler answers.
        val cancel = PublishSubject.create<Any>()
        val cancelObserver = object : NotificationCenter.NotificationObserver {
            override fun didReceivedNotification(id: Int, vararg args: Any?) {
                // The first argument must equal this transaction's reference id, so a cancel meant
                // for another transaction is ignored.
                if (id == NotificationCenter.CANCEL_TRANSACTION && args[0] == refId) cancel.onNext(Utilities.ignoreToken)
            }
        }
        return loadApiClient()
                .flatMap { api ->
                    ThreadUtils.runOnUiThread {
                        NotificationCenter.getInstance().addObserver(cancelObserver, NotificationCenter.CANCEL_TRANSACTION)
                        val activity = Application.getInstance().currentActivity
                        if (activity != null) {
                            val dialog = ECStatusFragment.createInstance(refId)
                            dialog.show(activity.supportFragmentManager, dialog.logTag)
                        }
                    }
                    // The caller waits on the handler's Single, which carries the command, the
                    // reference id, the data, the client and the current settings.
                    ECTransactionHandler(command, refId, data, api, settings).createPaymentSingle()
                }
                .takeUntil(cancel)
                .doOnUnsubscribe {
                    // Removes the cancel observer so it does not outlive the transaction, on the
                    // UI thread like the registration.
                    ThreadUtils.runOnUiThread {
                        NotificationCenter.getInstance().removeObserver(cancelObserver, NotificationCenter.CANCEL_TRANSACTION)
                        Notifications.postNotification(NotificationCenter.TRANSACTION_DONE, refId)
                    }
                }
                .map { it as PinPadLocalData }
    }

    /**
     * These three fail with NOT_IMPLEMENTED, in line with canAdjustTips, canRequestTips and
     * canPrintXReport returning false.
     */
    override fun adjustTips(localData: PinPadLocalData?, tender: RestaurantOrderReceipt.ReceiptTender?): Single<PinPadLocalData> =
            Single.error(PosFailThrowable(PosFailType.NOT_IMPLEMENTED))

    override fun requestTips(calculators: List<DiscountCalculator>?): Single<BigDecimal> =
            Single.error(PosFailThrowable(PosFailType.NOT_IMPLEMENTED))

    override fun printXReport(): Single<Any> = Single.error(PosFailThrowable(PosFailType.NOT_IMPLEMENTED))

    /**
     * Ending the shift closes the terminal's batch; a batch result other than success fails it.
     */
    override fun onEndShift(): Single<Any> = loadApiClient()
            .flatMap { it.closeBatch(settings.appendParams()) }
            .map { it.throwErrorIfAny(); Utilities.ignoreToken as Any }

    override fun canAdjustTips() = false

    override fun canPrintXReport() = false

    override fun canRequestTips() = false

    /**
     * Passes when the terminal is paired and the API answers a status check.
     */
    override fun test(tm: ThrowableMapper?, type: HardwareRegister.DeviceType?): Single<Any> {
        // Only pairing readiness is required here; a missing client reference id does not fail the
        // test.
        if (!settings.isReadyToPaymentRequests()) {
            return Single.error(PosFailThrowable(PosFail.fromHardwareIsNotConfigured(HardwareRegister.DeviceType.PIN_PAD)))
        }
        return loadApiClient()
                .flatMap { it.checkStatus(settings.appendParams()) }
                .map { Utilities.ignoreToken as Any }
    }

    override fun warmUp(): Single<Any> = Single.just(Utilities.ignoreToken)

    /**
     * Pairing sends the client reference id, so a terminal that has none gets one for good.
     */
    override fun openConfiguration(activity: BaseActivity) {
        // The id is created before the dialog opens so pairing has one to send; an id that already
        // exists is kept.
        if (settings.clientRefId.isNullOrBlank()) updateSettings { clientRefId = UUID.randomUUID().toString() }
        PairTerminalDialog(this, activity).showDialog()
    }

    override fun isConfigurable() = true

    override fun getDisplayname() = "eConduit"

    override fun getId() = ID

    /**
     * No device is restored by id. Selection goes through onUserSelect, which returns this
     * singleton.
     */
    override fun tryLoad(id: String?, type: HardwareRegister.DeviceType?): HardwareDevice? = null

    override fun onUserSelect(): HardwareDevice = this

    override fun isHidden(selected: ServerEndpoints.Endpoint?) = false

    /**
     * Returns false for every result; this pin pad takes no input through activity results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity?, data: Intent?) = false

    companion object {
        const val ID = "E_CONDUIT_PIN_PAD"
        const val API_URL_SETTING = "E_CONDUIT_API_URL"
        /**
         * Used when the E_CONDUIT_API_URL setting has no value.
         */
        private const val DEFAULT_API_URL = "http://127.0.0.1:8480/"

        /**
         * Created when the companion object is initialised, which is also when the settings are
         * first loaded.
         */
        private val instance = EConduitPinPad()

        init {
            // Registration happens once, when the class is initialised, so the pin pad is known to
            // HardwareRegister without any explicit setup call.
            HardwareRegister.registerPinPad(instance)
        }
    }
}
