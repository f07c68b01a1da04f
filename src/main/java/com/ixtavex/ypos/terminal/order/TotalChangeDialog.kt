/*
 * Builds a label in two parts, each a caption line followed by an amount drawn 1.3 times larger in
 * a medium sans-serif face. The label is shown in a non-cancelable dialog with a single OK button.
 * The first amount is presenter.amountPaid and the second is presenter.discountAmount, both
 * formatted with Formatter.formatAmount. OK, the cancel listener and the dismiss listener all call
 * notifyCancelled(), which emits an empty string and never completes or errors.
 */
package com.ixtavex.ypos.terminal.order

import android.content.DialogInterface
import android.graphics.Typeface
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder
import com.ixtavex.ypos.terminal.common.text.TypefaceCache
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController
import rx.Subscriber

/**
 * Shows the order total and the change. The subscriber gets an empty string once the dialog is closed.
 */
class TotalChangeDialog(
    private val baseFragment: BaseFragment,
    private val subscriber: Subscriber<in Any>,
    private val presenter: OrderScreenController) {

    private lateinit var dialog: AlertDialog

    fun show() {
        val context = baseFragment.context
        val view = LayoutInflater.from(context).inflate(R.layout.order_total_and_change_d, null, false) as ViewGroup
        val label = view.findViewById<TextView>(R.id.total_and_change_label)
        // Each pushSpan is closed by a popSpan before the next caption. As a result, the larger
        // size and the typeface cover only the amount text and not the captions.
        val builder = SpannableTextBuilder()
            .appendText(DeviceUtils.getString(R.string.total))
            .appendText(":\n")
            .pushSpan(RelativeSizeSpan(1.3f))
            .pushSpan(TypefaceCache.resolveTypefaceSpan(context, "sans-serif-medium", Typeface.NORMAL, R.color.text_black, true))
            .appendText(Formatter.formatAmount(presenter.amountPaid))
            .popSpan()
            .popSpan()
            .appendText("\n\n")
            .appendText(DeviceUtils.getString(R.string.change))
            .appendText(":\n")
            .pushSpan(RelativeSizeSpan(1.3f))
            .pushSpan(TypefaceCache.resolveTypefaceSpan(context, "sans-serif-medium", Typeface.NORMAL, R.color.text_black, true))
            .appendText(Formatter.formatAmount(presenter.discountAmount))
            .popSpan()
            .popSpan()
            .build()

        label.setText(builder)

        dialog = DialogHelper.DialogBuilder(context)
            .setCustomView(view)
            .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setCancelable(false)
            .setPositiveButton(R.string.ok_button_text, DialogInterface.OnClickListener { dialog, id -> notifyCancelled() })
            .setOnCancelListener(DialogInterface.OnCancelListener { notifyCancelled() })
            .setOnDismissListener(DialogInterface.OnDismissListener { notifyCancelled() })
            .create()
        dialog.show()
    }

    /**
     * Pressing OK also dismisses the dialog, so this can run more than once for one dialog.
     * Whether it emits depends only on the subscriber still being subscribed.
     */
    private fun notifyCancelled() {
        if (!subscriber.isUnsubscribed) {
            subscriber.onNext("")
        }
    }
}
