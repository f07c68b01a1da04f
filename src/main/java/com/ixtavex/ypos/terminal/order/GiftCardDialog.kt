/*
 * Builds a non-cancelable dialog for entering a gift card number and reports the outcome to the
 * subscriber once. OK sends the typed number and then completes. The cancel button, a cancel or
 * any dismissal sends a USER_CANCELS_OPERATION error instead. The shared dismissed flag keeps
 * these paths from both reporting, because the dismiss listener also fires after OK. While the
 * dialog is open, a NotificationCenter observer can fill in the number, and the text watcher then
 * enables OK.
 */
package com.ixtavex.ypos.terminal.order

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.Ref
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import rx.Subscriber

/**
 * Asks for a gift card number and emits it on OK; closing the dialog otherwise fails with USER_CANCELS_OPERATION.
 */
class GiftCardDialog(
    val fragment: BaseFragment,
    val subscriber: Subscriber<in String>) {

    /**
     * Assigned in show(). The text watcher reads it, so show() must run before any text change
     * reaches the watcher.
     */
    private lateinit var dialog: AlertDialog
    /**
     * Holds the single registration made in show(). The OK path, every cancel path and the
     * fragment-closed notification all unregister it.
     */
    private val notifications: ObserversManager = ObserversManager()
    /**
     * Set by whichever path reports to the subscriber first. Once it is true, cancelOperation()
     * returns before emitting, so the dismissal that follows OK does not also send an error.
     */
    private var dismissed: Boolean = false

    @SuppressLint("InflateParams")
    fun show() {
        val context = fragment.context
        val view = LayoutInflater.from(context).inflate(R.layout.giftcard_d, null, false) as ViewGroup
        val input = view.findViewById<View>(R.id.gift_card_number) as EditText
        input.addTextChangedListener(GiftCardTextWatcher())
        dialog = DialogHelper.DialogBuilder(context)
            .setTitleResId(R.string.gift_card)
            .setCustomView(view)
            .setWidth(300)
            .setCancelable(false)
            .setPositiveButton(R.string.ok_button_text, DialogInterface.OnClickListener { dialog, id ->
                dismissed = true
                // The field is non-empty here, because the text watcher keeps OK disabled while it
                // is empty.
                subscriber.onNext(input.text.toString())
                subscriber.onCompleted()
                fragment.hackyCloseKeyboard()
                notifications.unregisterAll()
            })
            .setNegativeButton(R.string.cancel_button_text, DialogInterface.OnClickListener { dialog, id -> cancelOperation() })
            .setOnCancelListener(DialogInterface.OnCancelListener { cancelOperation() })
            .setOnDismissListener(DialogInterface.OnDismissListener { cancelOperation() })
            .create()
        dialog.show()
        fragment.processDialog(dialog)

        // getButton only returns the button after the dialog is shown, so disabling OK has to
        // follow dialog.show().
        val doneButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        doneButton.isEnabled = false

        notifications.register(object : NotificationCenter.NotificationObserver {
            override fun didReceivedNotification(id: Int, args: Array<Any?>) {
                // When the owning fragment closes, only the observer is dropped. The dialog and
                // the subscriber are left as they are.
                if (id == NotificationCenter.fragmentClosed && args[0] === fragment) {
                    notifications.unregisterAll()
                } else if (id == NotificationCenter.giftCardNumberReceived) {
                    (args[1] as Ref<Boolean>).value = true
                    // args[0] is the number and args[1] is a Ref<Boolean> that is set to true to
                    // mark the notification as handled. Setting the text runs the watcher, which
                    // enables OK.
                    input.setText(args[0] as String)
                }
            }
        }, NotificationCenter.giftCardNumberReceived, NotificationCenter.fragmentClosed)
    }

    /**
     * Shared by the cancel button, the cancel listener and the dismiss listener. It always closes
     * the keyboard and unregisters the observer, but emits the error only if nothing has been
     * reported yet.
     */
    private fun cancelOperation() {
        fragment.hackyCloseKeyboard()
        notifications.unregisterAll()
        if (dismissed) {
            return
        }
        dismissed = true
        subscriber.onError(PosFailThrowable(PosFailType.USER_CANCELS_OPERATION))
    }

    private inner class GiftCardTextWatcher: TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        /**
         * Runs on every edit, including text set from a notification. For example, typing one
         * digit enables OK and clearing the field disables it again.
         */
        override fun afterTextChanged(s: Editable) {
            val doneButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            doneButton.isEnabled = s.toString().isNotEmpty()
        }
    }
}
