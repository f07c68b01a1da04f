/*
 * Hosts a Tyro TyroClient session in a full-screen, non-cancelable dialog built around a
 * TextEditorWebView. When the dialog is shown, it rewires the close button and then creates the
 * client from the pin pad's API key and chosen environment, after which onShowActions runs. A
 * caller waiting on the operation registers a cancel subscriber, which receives
 * USER_CANCELS_OPERATION if the user closes the dialog. dismissDialog clears that subscriber and
 * destroys the web view.
 */
package com.ixtavex.ypos.terminal.hardware.tyro

import android.content.DialogInterface
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.tyro.iclient.PosProductInfo
import com.tyro.iclient.TyroClient
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory
import com.ixtavex.ypos.terminal.common.webview.TextEditorWebView
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import rx.functions.Action0
import rx.SingleSubscriber

private object TyroDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = Unit
}

class TyroDialog(
        private val pinPad: TyroPinPad,
        textEditor: Boolean,
        private val onShowActions: (TyroDialog) -> Unit
) {
    private val activity = Application.getInstance().currentActivity
    /**
     * Nullable so that dismissDialog can destroy the view and drop the reference; after a
     * dismissal it stays null.
     */
    private var contentView: TextEditorWebView? = TextEditorWebView(activity)

    /**
     * Assigned only in createClient, so it cannot be read until the dialog has been shown.
     */
    lateinit var tyroClient: TyroClient

    private lateinit var dialog: AlertDialog

    init {
        contentView?.apply {
            setTextEditor(textEditor)
            layoutParams = LayoutParamsFactory.create(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            isFocusableInTouchMode = true
        }
    }

    // Cancellable - means that after clicking the close button, a warning message
    // is displayed, requesting to confirm whether the operation will be canceled
    private var cancellable = false

    private var cancelSubscriber : SingleSubscriber<*>? = null
        /**
         * An existing subscriber is failed before being replaced, so it is not left waiting with
         * no result.
         */
        fun setCancelSubscriber(newCancelSubscriber: SingleSubscriber<*>) {
            if (cancelSubscriber != null) {
                cancelSubscriber!!.onError(PosFailThrowable("New cancel subscriber has been set"))
            }
            cancelSubscriber = newCancelSubscriber
        }

    fun isCancellable(): Boolean = cancellable

    fun setCancellable(cancellable: Boolean) {
        this.cancellable = cancellable
    }

    fun show() {
        dialog = DialogHelper.DialogBuilder(activity)
                .setCustomView(contentView)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setCancelable(false)
                .setNegativeButton(R.string.close, TyroDismissClickListener)
                .create()

        dialog.apply {
            setOnShowListener {
                // Setting the button's own click listener replaces the AlertDialog handler, so the
                // close button no longer auto-dismisses; the dialog closes only through
                // dismissDialog.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener{
                    when {
                        // When cancellable, the subscriber is failed and the dialog closed only
                        // after the user confirms; declining leaves both untouched.
                        isCancellable() -> AlertDialogHelper.showConfirmDialogById(
                                activity, R.string.close, Action0 {
                            cancelSubscriber?.onError(PosFailThrowable(PosFailType.USER_CANCELS_OPERATION))
                            dismissDialog()
                        }, null)
                        else -> {
                            cancelSubscriber?.onError(PosFailThrowable(PosFailType.USER_CANCELS_OPERATION))
                            dismissDialog()
                        }
                    }
                }
                // Runs on every show, after the close button has been rewired.
                createClient()
            }
            show()
        }
    }

    private fun createClient() {
        tyroClient = TyroClient(
                contentView,
                pinPad.getApiKey(),
                PosProductInfo("AcmePos", DeviceUtils.getString(R.string.yp_app_name), "4.50.4_1033"),
                pinPad.settings.iClientSource.map())
        // Runs after tyroClient is assigned, so the callback can use the client right away.
        onShowActions(this)
    }

    fun dismissDialog() {
        // Cleared before dismissal, so a later close does not signal the old subscriber again.
        cancelSubscriber = null
        // A second call, when the dialog is already hidden, only clears the subscriber.
        if (dialog.isShowing) {
            dialog.dismiss()
            contentView?.destroy()
            contentView = null
        }
    }
}
