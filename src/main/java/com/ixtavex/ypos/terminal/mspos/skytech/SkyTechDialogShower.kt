/*
 * Shows a full-screen, non-cancelable dialog that runs either initialization or activation on a
 * SkyTech pin pad, chosen by action. A progress bar shows until the result or error text replaces
 * it. The Close button reports USER_CANCELS_OPERATION to the cancel subscriber and dismisses;
 * while paymentInProgress is true, it asks for confirmation first. show() must run before
 * dismiss(), because dialog is lateinit and dismiss() reads it. Subscriptions made in onShow are
 * kept so dismiss can unsubscribe them.
 */
package com.ixtavex.ypos.terminal.mspos.skytech

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.skytech.smartskyposlib.ServiceResult
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.ui.observeOnMain
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Subscription
import rx.Single
import rx.SingleSubscriber

class SkyTechDialogShower(private val pinPad: SkyTechPinPad, paymentInProgress: Boolean, val action: String) {

    /**
     * Mutable, so the Close button's need for confirmation can change after construction; it is
     * read on each click.
     */
    var paymentInProgress: Boolean = paymentInProgress

    private lateinit var dialog: AlertDialog
    private var status: TextView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Null until show() runs; each show() starts a fresh list.
     */
    private var subscriptions: MutableList<Subscription>? = null
    /**
     * Receives the USER_CANCELS_OPERATION error when the user closes the dialog; it is replaced
     * via setOnCancel and cleared by dismiss.
     */
    private var cancelSubscriber: SingleSubscriber<*>? = null
    /**
     * Captured once at construction, so the dialog is built on whichever activity was current
     * then.
     */
    private val cntx: BaseActivity = Application.getInstance().currentActivity

    fun show() {
        subscriptions = ArrayList<Subscription>()

        val view = LayoutInflater.from(cntx).inflate(R.layout.skytech_init_d, null, false)
        status = view.findViewById(R.id.status_label)
        progressBar = view.findViewById(R.id.progress_bar)

        dialog = DialogHelper.DialogBuilder(cntx)
            .setCustomView(view)
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            .setCancelable(false)
            .setNegativeButton(R.string.close) { _, _ -> }
            .create()

        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener {
                    // With no payment running, closing cancels and dismisses at once, without
                    // confirmation.
                    if (!paymentInProgress) {
                        cancelSubscriber?.onError(PosFailThrowable(PosFailType.USER_CANCELS_OPERATION))
                        dismiss()
                        return@setOnClickListener
                    }

                    // On confirmation, the same cancel-and-dismiss happens; null is passed as the
                    // last argument.
                    AlertDialogHelper.showConfirmDialogById(cntx, R.string.close, {
                        cancelSubscriber?.onError(PosFailThrowable(PosFailType.USER_CANCELS_OPERATION))
                        dismiss()
                    }, null)
                }

            // The pin-pad operation starts only once the dialog is on screen and its views exist.
            onShow()
        }

        dialog.show()
    }

    internal fun onShow() {
        AppLogger.logDebug("SkyTechPinPad", "onShow called")
        progressBar!!.visibility = View.VISIBLE
        // Only these two action values start an operation; any other leaves the progress bar
        // spinning with nothing running.
        if (action == "sky_tech_init") {
            subscriptions?.let {
                // !! throws if the pin pad returns no Single.
                val initObservable: Single<ServiceResult> = pinPad.initializationInternal()!!
                // observeOnMain ensures the callbacks touch the progress bar and label on the main
                // thread.
                val subscription = initObservable.observeOnMain().subscribe({ result ->
                    AppLogger.logDebug("SkyTechPinPad", "subscribe called")
                    progressBar!!.visibility = View.GONE
                    // Code 0 means success. Otherwise the message and code are shown, and a null
                    // result yields "ERROR - null, code - null".
                    status!!.text =
                        if (result != null && result.getCode() == 0) DeviceUtils.getString(
                            R.string.initialization_successed
                        )
                        else "ERROR - ${result?.getMessage()}, code - ${result?.getCode()}"
                }, { throwable ->
                    progressBar!!.visibility = View.GONE
                    status!!.text = throwable.message
                    AppLogger.logException(throwable)
                })

                // Kept so that dismiss() can unsubscribe if the dialog closes before the result
                // arrives.
                it.add(subscription)
            }
        } else if (action == "sky_tech_activate") {
            subscriptions?.let {
                val activateObservable: Single<ServiceResult> = pinPad.activationInternal()!!
                val subscription = activateObservable.observeOnMain().subscribe({ result ->
                    AppLogger.logDebug("SkyTechPinPad", "subscribe called")
                    progressBar!!.visibility = View.GONE
                    status!!.text =
                        if (result != null && result.getCode() == 0) DeviceUtils.getString(
                            R.string.activation_successed
                        )
                        else "ERROR - ${result?.getMessage()}, code - ${result?.getCode()}"
                }, { throwable ->
                    progressBar!!.visibility = View.GONE
                    status!!.text = throwable.message
                    AppLogger.logException(throwable)
                })

                it.add(subscription)
            }
        }
    }

    fun setOnCancel(subscriber: SingleSubscriber<*>) {
        // The previous subscriber is failed, so it does not wait forever once it stops being the
        // cancel target.
        cancelSubscriber?.onError(PosFailThrowable("New cancel subscriber has been set"))
        cancelSubscriber = subscriber
    }

    fun dismiss() {
        subscriptions?.forEach { it.unsubscribe() }
        // Cleared after unsubscribing, so a later setOnCancel does not fail a subscriber that was
        // already cancelled.
        cancelSubscriber = null
        // The isShowing check lets dismiss() be called more than once.
        if (dialog.isShowing)
            dialog.dismiss()
    }
}
