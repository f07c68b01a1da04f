/*
 * Runs one pin pad transaction inside an activity that has no content fragment and sends the
 * outcome back to whoever launched it. The launching intent picks payment or refund and carries
 * the input as JSON. The activity runs the matching AlertPinPad call, then calls setResult and
 * finish from the subscriber callbacks. The handled flag survives instance-state saves, so only
 * the first onResume of a launch starts a transaction. On payment success the caller gets
 * RESULT_OK with the pin pad data as JSON. On payment failure it gets RESULT_CANCELED with a
 * serialized PosFail.
 */
package com.ixtavex.ypos.terminal.hardware

import android.content.Intent
import android.os.Bundle
import com.google.gson.reflect.TypeToken
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.functions.Action1

class ActivityPinPad : BaseActivity() {

    /**
     * Stays true once a transaction has been started, so a later onResume, for example after a
     * dialog or after recreation, does not charge or refund twice.
     */
    private var handled: Boolean = false

    override fun createContentFragment(): BaseFragment? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle means a fresh launch, so the flag starts false.
        handled = savedInstanceState?.getBoolean("STATE_PINPAD_HANDLED", false) ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("STATE_PINPAD_HANDLED", handled)
    }

    override fun onResume() {
        super.onResume()

        if (handled) {
            return
        }

        // Set before the service is called, so a resume that happens while the transaction is
        // still running returns early.
        handled = true

        var pinPadService: PinPadPaymentService = AlertPinPad()

        // Any value other than PROCESS_PAYMENT falls to the refund branch. The launcher must
        // supply this extra, because casting a missing value to the non-null enum throws.
        var operation = intent.getSerializableExtra("EXTRA_ACTIVITY_PINPAD_OPERATION") as ActivityPinPadOperation
        when (operation) {
            ActivityPinPadOperation.PROCESS_PAYMENT -> {
                val res: RestaurantOrderReceipt.ReceiptTender?

                val str = intent.getStringExtra("EXTRA_REST_RECEIPT_TENDER")
                val gson = JsonUtils.getGson(false)
                // blank extra means no tender
                res = if (str.isNullOrBlank()) null else gson.fromJson(str, ReceiptTenderToken().type)

                val subscriber = pinPadService.processPayment(res, OrderContextForPinPad(null))

                subscriber.subscribe(Action1<PinPadLocalData> {
                    val out = Intent()
                    out.putExtra("EXTRA_PIN_PAD_LOCAL_DATA", JsonUtils.toJson(it))

                    setResult(RESULT_OK, out)
                    finish()
                }, Action1<Throwable> {

                    // send back pos fail
                    val out = Intent()
                    // Converts any error from the service into a PosFail, so the caller always
                    // gets a structured failure together with RESULT_CANCELED.
                    val posFail = PosFail.fromThrowable(it)
                    out.putExtra("EXTRA_POS_FAIL", JsonUtils.toJson(posFail))

                    setResult(RESULT_CANCELED, out)
                    finish()
                })
            }

            else -> {
                // This copy of the refund input, parsed with the plain class, is the value
                // returned in the success intent below.
                val localData = JsonUtils.fromJson(intent.getStringExtra("EXTRA_PIN_PAD_LOCAL_DATA"),
                        PinPadLocalData::class.java)

                val str = intent.getStringExtra("EXTRA_PIN_PAD_LOCAL_DATA")
                val gson = JsonUtils.getGson(false)
                // The same extra is parsed again through a TypeToken, and a blank string becomes
                // null; this copy is what the service receives.
                val data = if (str.isNullOrBlank()) null else gson.fromJson(str, RefundLocalDataToken().type) as PinPadLocalData?

                pinPadService.processRefund(data, OrderContextForPinPad(null)).subscribe(Action1<PinPadLocalData> {
                    val out = Intent()
                    out.putExtra("EXTRA_PIN_PAD_LOCAL_DATA", JsonUtils.toJson(localData))

                    setResult(RESULT_OK, out)
                    finish()
                }, Action1<Throwable> {
                    // send back failure
                    val out = Intent()
                    // Refund failures return an empty intent with no PosFail attached.
                    setResult(RESULT_CANCELED, out)
                    finish()
                })
            }
        }
    }

    class ReceiptTenderToken : TypeToken<RestaurantOrderReceipt.ReceiptTender>()
    class RefundLocalDataToken : TypeToken<PinPadLocalData>()
}
