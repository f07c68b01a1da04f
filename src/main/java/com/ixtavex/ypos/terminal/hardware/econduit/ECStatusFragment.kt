/*
 * Shows a non-cancelable dialog with the live status of one E-Conduit transaction, identified by
 * the token passed through createInstance. onCreateDialog inflates the view through onCreateView
 * and calls onViewCreated itself, then wraps that view in a dialog. The dialog's negative button
 * asks for confirmation and, when confirmed, posts CANCEL_TRANSACTION with the token.
 * didReceivedNotification handles notifications only when their first argument equals that token.
 * It rewrites the status text on TRANSACTION_RESPONSE and dismisses the dialog on
 * TRANSACTION_DONE.
 */
package com.ixtavex.ypos.terminal.hardware.econduit

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECTransactionResponse

/*
 * ECStatusFragment
 * ---------
 * This is a view of current transaction status. Payment can be cancelled from here.
 */
class ECStatusFragment : BaseFragment(), NotificationCenter.NotificationObserver {
    private var rootView: View? = null
    private var statusLabel: TextView? = null
    private var titleLabel: TextView? = null
    private var dialog: AlertDialog? = null
    /**
     * Filled from the arguments in onCreateDialog and compared with args[0] of each notification,
     * so updates for other transactions are ignored.
     */
    private var uiEcToken = ""
    private val eventTracker = OperationStage()

    companion object {
        @Suppress("PrivatePropertyName")
        private var logTag = "ECStatusFragment"

        // onCreateDialog reads the token with !!, so a fragment created without these arguments
        // throws instead of showing.
        fun createInstance(uiEcToken: String): BaseFragment {
            val frag = ECStatusFragment()
            val args = Bundle()
            args.putInt("layoutIdArg", R.layout.paymentsense_f_status)
            args.putString("EXTRA_E_CONDUIT_UI_TOKEN", uiEcToken)
            frag.arguments = args
            return frag
        }
    }

    override val logTag: String
        get() = Companion.logTag

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        uiEcToken = arguments!!.getString("EXTRA_E_CONDUIT_UI_TOKEN")!!
        rootView = super.onCreateView(LayoutInflater.from(activity), null, null)
        // Called by hand because the dialog hosts the view itself. The statusLabel guard in
        // onViewCreated stops a repeat call from registering the observer twice.
        onViewCreated(rootView!!, null)
        dialog = DialogHelper.DialogBuilder(activity)
                .setCustomView(rootView)
                .setHeight(262)
                .setWidth(300)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel_payment, CancelPaymentClickListener)
                .create()
        setCancelable(false)
        // The button's view listener is replaced once the dialog is shown, so a tap opens the
        // confirmation instead of running the dialog's own button handling.
        dialog?.setOnShowListener {
            val button: Button? = dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
            button?.setOnClickListener {
                AlertDialogHelper.showConfirmDialogById(activity, R.string.cancel_payment, {
                    NotificationCenter.getInstance().postNotification(NotificationCenter.CANCEL_TRANSACTION, uiEcToken)
                    Toaster.show(context, R.string.trying_to_cancel_payment)
                }, null)
            }
        }
        return dialog!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A non-null statusLabel means setup already ran, so it returns before a second observe
        // call.
        if (statusLabel != null) return

        view.setPadding(0, 0, 0, 0)
        statusLabel = view.findViewById(R.id.status_label)
        titleLabel = view.findViewById(R.id.title_label)

        // set the dialog title
        titleLabel?.setText(R.string.e_conduit_transaction_status)
        observe(this, NotificationCenter.TRANSACTION_RESPONSE, NotificationCenter.TRANSACTION_DONE)
    }

    override fun didReceivedNotification(id: Int, vararg args: Any?) {
        // The token is expected in args[0] and the ECTransactionResponse in args[1].
        if (id == NotificationCenter.TRANSACTION_RESPONSE && args[0] == uiEcToken) {
            val result = args[1] as ECTransactionResponse
            statusLabel?.apply {
                // A null resultFinal is shown as "no", for example while the response is not
                // final.
                val finished = if (result.resultFinal ?: false) "yes" else "no"
                val status = StringBuilder()
                        .append("Waiting...").append("\n")
                        .append("Finished: ").append(finished).append("\n")
                        .append("ResultCode: ").append(result.resultCode ?: "-").append("\n")
                        .append("Message: ").append(result.message ?: "-")
                text = status.toString()
            }
        } else if (id == NotificationCenter.TRANSACTION_DONE && args[0] == uiEcToken) {
            dialog?.dismiss()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
