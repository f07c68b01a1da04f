/*
 * Shows a dialog that cannot be cancelled and that displays the status of one Paymentsense
 * payment, which is identified by a UI token. newInstance stores the layout id and token in the
 * arguments. onCreateDialog reads the token, builds the view through BaseFragment, runs
 * onViewCreated itself and wraps the view in a dialog. Status and dismiss events arrive through
 * NotificationCenter, and only those whose first argument matches the token are handled. The
 * cancel button asks for confirmation and posts a cancel request rather than closing the dialog.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.hardware.paymentsense.models.PSTransaction
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import rx.functions.Action0

/**
 * Paymentsense status dialog implemented as a fragment
 */
class PaymentsenseStatusFragment : BaseFragment(), NotificationCenter.NotificationObserver {
    companion object {
        private val logTag = "PaymentsenseStatusFragment"

        fun newInstance(uiPsToken: String): BaseFragment = PaymentsenseStatusFragment().apply {
            val bundle = Bundle()
            bundle.putInt("layoutIdArg", R.layout.paymentsense_f_status)
            bundle.putString("EXTRA_PAYMENTSENSE_UI_TOKEN", uiPsToken)
            arguments = bundle
        }

        /**
         * A placeholder that does nothing. The real cancel handler is set on the button once the
         * dialog is shown.
         */
        private object CancelClickListener : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                // Do nothing
            }
        }
    }

    override val logTag: String get() = Companion.logTag

    private var rootView: View? = null
    private var dialog: AlertDialog? = null

    /**
     * Stays empty until onCreateDialog reads it from the arguments.
     */
    private var uiPsToken: String = ""
    private val dialogHelper = OperationStage()
    private var statusLabel: TextView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the fragment was not built with a token, for example by skipping
        // newInstance.
        uiPsToken = arguments?.getString("EXTRA_PAYMENTSENSE_UI_TOKEN")!!
        rootView = super.onCreateView(LayoutInflater.from(activity), null, null)
        // Called by hand because the view is built here for the dialog. The statusLabel guard in
        // onViewCreated stops a second call from subscribing again.
        onViewCreated(rootView!!, null)

        dialog = DialogHelper.DialogBuilder(activity)
                .setCustomView(rootView)
                .setHeight(262)
                .setWidth(300)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel_payment, CancelClickListener)
                .create()

        // Also set on the fragment, so neither the back key nor a touch outside closes the dialog.
        setCancelable(false)
        dialog?.setOnShowListener(object: DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                // The button exists only once the dialog is shown. Setting its click listener
                // directly replaces the default behaviour, so pressing it does not close the
                // dialog.
                val defaultButton = dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
                defaultButton?.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View) {
                        AlertDialogHelper.showConfirmDialogById(activity, R.string.cancel_payment,
                                Action0 {
                                    // This only asks for the payment to be cancelled. The dialog
                                    // stays open until a PAYMENTSENSE_DISMISS with this token
                                    // arrives.
                                    NotificationCenter.getInstance().post(NotificationCenter.PAYMENTSENSE_CANCEL_REQUEST, uiPsToken)
                                    Toaster.show(context, R.string.trying_to_cancel_payment)
                                },
                                null)
                    }
                })
            }
        })

        return dialog!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returns early if the label is already set, so a repeated call neither looks it up nor
        // subscribes again.
        if (statusLabel != null) return

        view.setPadding(0, 0, 0, 0)
        statusLabel = view.findViewById(R.id.status_label)

        // Subscribes this fragment to the two notification ids handled in didReceivedNotification.
        observe(this, NotificationCenter.PAYMENTSENSE_STATUS, NotificationCenter.PAYMENTSENSE_DISMISS)
    }

    override fun didReceivedNotification(notificationId: Int, vararg args: Any) {
        // Matching args[0] to this token keeps dialogs for other payments from reacting. args[1]
        // must be a PSTransaction, or the cast throws.
        if (notificationId == NotificationCenter.PAYMENTSENSE_STATUS && args[0] == uiPsToken) {

            val transaction = args[1] as PSTransaction
            if (statusLabel != null) {
                // Shows the newest notification text, or "Unknown" when the list is null or empty.
                statusLabel?.text = transaction.notifications?.lastOrNull() ?: "Unknown"
            }
            return

        } else if (notificationId == NotificationCenter.PAYMENTSENSE_DISMISS && args[0] == uiPsToken) {

            dialog?.dismiss()
        }
    }
}
