/*
 * Shows a non-cancelable kiosk dialog that waits for a card read and turns it into a customer
 * selection. show() inflates the layout, builds the dialog and creates a CustomerSearchHandler
 * whose lifetime is tied to the root view: it registers for two card-read notifications when
 * constructed and unregisters and unsubscribes when the view detaches. A card string is reduced to
 * a card number, looked up through the terminal API and passed to the activity presenter's
 * selectCustomer. Success closes the dialog with a toast; failure swaps the loading view back to
 * content and shows an error dialog.
 */
package com.ixtavex.ypos.terminal.kiosk.activities

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.subscriptions.SubscriptionGuard
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.Ref
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.util.UiStateController
import com.ixtavex.ypos.terminal.core.api.TerminalApi
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.kiosk.views.GreedyDialogFrameLayout
import rx.functions.Action1

class KioskCustomerDialog(val activity: KioskOrderMakerActivity) {

    /**
     * Assigned only in show(), so dismissIfShowing must not run before show() has been called.
     */
    private lateinit var dialog : AlertDialog

    fun show() {
        var root : GreedyDialogFrameLayout = LayoutInflater.from(activity)
            .inflate(R.layout.kioskcustomer_d, null) as GreedyDialogFrameLayout
        dialog = DialogHelper.DialogBuilder(activity)
            .setCustomView(root)
            .setCancelable(false)
            .create()
            .also {
                // the search handler is released once the dialog's view is detached
                var searchHandler = CustomerSearchHandler(root)
                root.detachFromWindowListener = {
                    searchHandler.release()
                }
            }
        dialog.show()
    }

    /**
     * Lets the cancel button and the success path both close the dialog without dismissing it
     * twice.
     */
    private fun dismissIfShowing() {
        if (dialog.isShowing)
            dialog.dismiss()
    }

    inner class CustomerSearchHandler(private val rootLayout : GreedyDialogFrameLayout) : NotificationCenter.NotificationObserver {
        private val observers            = ObserversManager()
        private val subscriptions        = SubscriptionGuard()
        private val clickGuard           = OperationStage()
        private var uiController : UiStateController
        private val labelView            = rootLayout.findViewById<View>(R.id.label)
        private val cancelButton         = rootLayout.findViewById<View>(R.id.kiosk_cancel_button)

        init {
            // The loading state also serves as the in-flight flag, because lookupCustomer ignores
            // new reads while the loading view is up.
            uiController = UiStateController.Builder()
                .setLoadingView(rootLayout.findViewById<View>(R.id.loading_ui))
                .setContentView(labelView)
                .setEnterAnimation(R.anim.new_fade_in)
                .setExitAnimation(R.anim.new_fade_out)
                .build()
            cancelButton.setOnClickListener {
                dismissIfShowing()
            }
            // Registration happens in the constructor, so the handler is already listening when
            // show() builds the dialog, before dialog.show() runs.
            observers.register(this, NotificationCenter.cardRead,
                                                NotificationCenter.cardReadConsumable)
        }

        /**
         * Stops both the notification callbacks and any pending customer lookup, so neither
         * reaches a dialog whose view has gone.
         */
        fun release() {
            observers.unregisterAll()
            subscriptions.unsubscribe()
        }

        /**
         * args[0] carries the read value. For cardReadConsumable, args[1] is set to true before
         * the lookup when it is a Ref; any other value makes the cast null and the flag is
         * skipped.
         */
        override fun didReceivedNotification(id : Int, vararg args: Any?) {
            when (id) {
                NotificationCenter.cardRead -> lookupCustomer(args[0])
                NotificationCenter.cardReadConsumable -> {
                    (args[1] as? Ref<Boolean>)?.value = true
                    lookupCustomer(args[0])
                }
            }
        }

        /**
         * Non-String input is dropped silently, and a read arriving while a lookup is loading is
         * ignored, so only one request runs at a time.
         */
        private fun lookupCustomer(item: Any?) {
            if (item !is String) {
                return
            } else {
                if (uiController.isLoading()) {
                    return
                } else {
                    // Strip the input down to a card number; nothing left means no customer can match.
                    val customCardNo: String = Formatter.extractDigits(item)
                    if (customCardNo.isEmpty()) {
                        ErrorHandler.showErrorAlert(PosFailThrowable(PosFailType.CUSTOMER_NOT_FOUND), false)
                        return
                    } else {
                        // Showing the loading view before subscribing arms the guard checked
                        // above.
                        uiController.showLoading()
                        // A null response value becomes CUSTOMER_NOT_FOUND and a missing presenter
                        // becomes INTERNAL_UNEXPECTED; both errors land in the error action below,
                        // as does any failure from selectCustomer.
                        subscriptions.add(ApiCallback.observeForTerminal { session ->
                                (session.coreModule.service as TerminalApi).getCustomerByCardNo(customCardNo)
                            }.map { response -> response.value
                                    ?: throw PosFailThrowable(PosFailType.CUSTOMER_NOT_FOUND)
                            }.flatMap { customer ->
                                var presenter = activity.presenter
                                    ?: throw PosFailThrowable(PosFail.fromType(PosFailType.INTERNAL_UNEXPECTED))
                                presenter.selectCustomer(customer)
                            }.subscribe(Action1 {
                                dismissIfShowing()
                                Toaster.showSuccess()
                            }, Action1 { ex ->
                                AppLogger.logException(ex)
                                // Returning to content clears the loading guard, so the next card
                                // read can retry the lookup.
                                uiController.showContent()
                                ErrorHandler.createErrorDialog((ex))
                            }))
                    }
                }
            }
        }
    }
}
