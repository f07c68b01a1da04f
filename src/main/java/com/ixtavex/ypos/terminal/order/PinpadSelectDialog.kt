/*
 * Shows a non-cancelable dialog with two buttons labelled from AppSettings, placed side by side on
 * tablets and stacked otherwise. Pressing a button emits its choice to the subscriber and then
 * dismisses the dialog; the subscriber is never completed here. The dialog is stored in dialogRef
 * so the caller can reach it from outside.
 */
package com.ixtavex.ypos.terminal.order

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.Ref
import rx.Subscriber

/**
 * Lets the user pick a pinpad: emits false for the primary one and true for the secondary one.
 */
internal class PinpadSelectDialog(
    private val activity: FragmentActivity,
    val subscriber: Subscriber<in Boolean>,
    private val dialogRef: Ref<Dialog>) {

    fun show() {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_select_active_pinpad, null)
        val container = view.findViewById<View>(R.id.linear_layout) as LinearLayout
        container.orientation = if (DeviceUtils.isTablet()) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

        val dialog = DialogHelper.DialogBuilder(activity)
                .setTitleResId(R.string.select_pinpad)
                .setCustomView(view)
                .setCancelable(false)
                .show()

        // Set right after showing, so the caller holds the dialog even if no button is ever
        // pressed.
        dialogRef.value = dialog
        val primaryButton = view.findViewById<Button>(R.id.primary_button)
        primaryButton.text = AppSettings.getPrimaryPinPadLabel()
        primaryButton.setOnClickListener {
            // The choice is emitted before dismiss, so the subscriber sees it while the dialog is
            // still on screen.
            subscriber.onNext(false)
            dialog.dismiss()
        }

        val secondaryButton = view.findViewById<Button>(R.id.secondary_button)
        secondaryButton.text = AppSettings.getSecondaryPinPadLabel()
        secondaryButton.setOnClickListener {
            subscriber.onNext(true)
            dialog.dismiss()
        }
    }
}
