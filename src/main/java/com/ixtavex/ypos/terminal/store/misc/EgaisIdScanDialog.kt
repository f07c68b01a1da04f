/*
 * Shows a dialog where a code can be typed, filled from the camera scanner, or received from a
 * scan notification. Pressing OK locks the input and runs the code check, then the shift-id call
 * on its result through ShiftIdRequestMapper. Success dismisses the dialog and shows a toast.
 * Failure unlocks the input and opens an error dialog. show must run before positiveButton or the
 * ScanInputView lock methods are used, because they dereference dialog.
 */
package com.ixtavex.ypos.terminal.store.misc

import android.content.DialogInterface
import android.text.Selection
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.subscriptions.SubscriptionGuard
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.util.UiStateController
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.order.ScanCodeDialogShower

import rx.Single

class EgaisIdScanDialog(private val host: BaseFragment) {

    private val releaser = SubscriptionGuard()
    private val notifications = ObserversManager()
    /**
     * Set by the first close so cleanup runs once: a cancel also dismisses, and both listeners
     * call close.
     */
    private var closed = false
    private val activity = host.getBaseActivity()
    private var dialog: AlertDialog? = null

    val positiveButton: Button get() = dialog!!.getButton(DialogInterface.BUTTON_POSITIVE)

    val isScanLocked get() = false

    fun show() {
        val view = LayoutInflater.from(activity).inflate(R.layout.openbottle_v_dialog, null)
        val input = ScanInputView(view)
        dialog = DialogHelper.DialogBuilder(activity)
                .setTitleResId(R.string.scan_bottle_code)
                .setCustomView(view)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setOnCancelListener { close() }
                .setOnDismissListener { close() }
                .setNegativeButton(R.string.cancel_button_text) { _, _ -> close() }
                .setPositiveButton(R.string.ok_button_text, EmptyOnClickListener)
                .create()
        DialogHelper.showDialog(dialog, host.getBaseActivity())
        // Set on the Button only after the dialog is shown, when the button exists; a builder
        // listener would dismiss the dialog on every press, even on failure.
        positiveButton.setOnClickListener {
            if (isScanLocked) {
                dialog!!.dismiss()
                host.hackyCloseKeyboard()
                return@setOnClickListener
            }
            // Ignores presses while a check is in flight, so one code is not sent twice.
            if (input.uiState.isLoading()) return@setOnClickListener
            input.lockInput()
            val code = input.editText.text.toString()
            // Runs the check and then the shift-id update built from its response; the subscriber
            // sees only the second response.
            val subscription = ApiCallback.observeForTerminal(CheckEgaisIdCodeCall(code))
                    .flatMap(ShiftIdRequestMapper)
                    .subscribe({ response ->
                        if (dialog!!.isShowing) {
                            input.editText.isEnabled = false
                            dialog!!.dismiss()
                            ThreadUtils.postDelayed(Runnable {
                                host.hackyCloseKeyboard()
                            }, 200)
                        }
                        Toaster.showSuccess()
                    }, { e ->
                        input.unlockInput()
                        ErrorHandler.createErrorDialog(e, host, true)
                    })
            host.addSub(subscription)
        }
        // The scanned code only fills the field; the user still presses OK to send it.
        input.cameraButton.setOnClickListener { ScanCodeDialogShower(activity.activeFragment, true) { code ->
            input.editText.setText(code)
            Single.just(true)
        }.start() }
        host.showKeyboard(input.editText)
        // Scan notifications reach ScanResultListener until close unregisters them.
        notifications.register(ScanResultListener(input), NotificationCenter.BARCODE_SCANNED, NotificationCenter.CODE_SCANNED)
    }

    /**
     * Runs for cancel, dismiss and the negative button; the keyboard closes on every call, the
     * cleanup only on the first.
     */
    private fun close() {
        host.hackyCloseKeyboard()
        if (!closed) {
            closed = true
            releaser.unsubscribe()
            notifications.unregisterAll()
        }
    }

    /**
     * uiState swaps the edit text for the loading view, so lockInput and unlockInput move the
     * dialog between input and waiting.
     */
    inner class ScanInputView(rootView: View) {

        val uiState: UiStateController
        val editText: EditText
        val cameraButton: View

        fun lockInput() {
            uiState.showLoading()
            positiveButton.isEnabled = false
            cameraButton.isEnabled = false
            // After 300 ms the field is disabled too, but only if uiState still reports loading
            // and the dialog is showing, so a quick failure leaves it enabled.
            ThreadUtils.postDelayed(Runnable {
                if (dialog!!.isShowing && uiState.isLoading())
                    editText.isEnabled = false
            }, 300)
        }

        fun unlockInput() {
            editText.isEnabled = true
            cameraButton.isEnabled = true
            positiveButton.isEnabled = true
            uiState.showContent()
        }

        init {
            uiState = UiStateController.Builder()
                    .setLoadingView(rootView.findViewById<View>(R.id.loading_ui))
                    .setContentView(rootView.findViewById<View>(R.id.edit_text))
                    .setInAnimation(R.anim.new_fade_in)
                    .setOutAnimation(R.anim.new_fade_out)
                    .build()
            editText = rootView.findViewById<EditText>(R.id.edit_text)
            cameraButton = rootView.findViewById<View>(R.id.camera_scan)
            editText.setText("")
            editText.isEnabled = !isScanLocked
            if (isScanLocked) {
                editText.inputType = EditorInfo.TYPE_NULL
                editText.setTextIsSelectable(false)
                editText.isSingleLine = false
            } else {
                val text = editText.text
                // Puts the cursor at the end of the text, which is position 0 after the setText
                // above.
                Selection.setSelection(text as Spannable?, text!!.length)
            }
        }
    }
}
