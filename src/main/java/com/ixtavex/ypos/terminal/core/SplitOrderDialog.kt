/*
 * Offers to split an order after a PosFail and runs the split behind a progress dialog.
 * showSplitProposalDialog shows the failure's title and message followed by a split proposal.
 * Choosing split calls startSplitOrder, which builds a non-cancelable progress dialog and starts
 * the work only once that dialog is shown. The work fetches the session's OrderService and calls
 * finishOrder on the failed order's id, observing the result on the main thread. A shared
 * SubscriptionGuard ties the work to the dialog, so dismissing or cancelling it unsubscribes; on
 * success or failure the dialog is dismissed, and an orderSplitFinished notification is posted
 * once either way.
 */
package com.ixtavex.ypos.terminal.core

import android.content.Context
import android.content.DialogInterface
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.subscriptions.SubscriptionGuard
import com.ixtavex.ypos.terminal.common.ui.doOnEndOnce
import com.ixtavex.ypos.terminal.common.ui.observeOnMain
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Notifications
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.util.getString
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.fixers.OrderService
import rx.Single
import rx.functions.Action0
import java.util.concurrent.Callable

class SplitOrderDialog(val context: Context,
                       val posFail: PosFail) {

    fun showSplitProposalDialog() {
        val errorDescription = posFail.getErrorDescription(context)
        DialogHelper.DialogBuilder(context)
                .setTitle(errorDescription.title)
                .setMessage("${errorDescription.message}\n" +
                        R.string.mspos_fiscal_sum_mismatch_split_proposal.getString())
                .setNegativeButton(R.string.cancel_button_text, null)
                .setPositiveButton(R.string.split_order_items) { _, _ -> startSplitOrder() }
                .setCancelable(false)
                .create().show()
    }

    private fun startSplitOrder() {
        // One guard per split attempt, shared by the dismiss and cancel listeners and by the work
        // subscription below.
        val subscriptions = SubscriptionGuard()
        val dialog = DialogHelper.DialogBuilder(context)
                .setTitleResId(R.string.split_order_items)
                .setCustomView(ProgressBar(context))
                .setCancelable(false)
                .setNegativeButton(R.string.stop, null)
                .setOnDismissListener(DialogDismissListener(subscriptions))
                .setOnCancelListener(DialogCancelListener(subscriptions))
                .create()

        dialog.setOnShowListener {
            // Overriding the button's click listener keeps the dialog open until the stop is
            // confirmed. Confirming dismisses it, and the dismissal unsubscribes the running
            // split.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                val dialogTitle = "${R.string.stop.getString()}\n" +
                        R.string.split_order_items.getString()
                AlertDialogHelper.showConfirmDialog(context, dialogTitle, Action0 { dismissIfShowing(dialog) }, null)
            }

            // If posFail has no orderId, the flatMap throws ORDER_NOT_FOUND before finishOrder is
            // called, and the error callback below shows the failure.
            val switchToSplitOrder = Single.fromCallable(SessionSupplier)
                    .flatMap { orderService ->
                        val orderId = posFail.orderId ?: throw PosFailThrowable(PosFailType.ORDER_NOT_FOUND)
                        orderService.finishOrder(orderId)
                    }

            // The notification carries an empty string as the id when orderId is null.
            subscriptions += switchToSplitOrder.observeOnMain().doOnEndOnce {
                Notifications.postNotification(NotificationCenter.orderSplitFinished, posFail.orderId ?: "")
            }.subscribe({
                dismissIfShowing(dialog)
                Toaster.showSuccess()
            }, { throwable ->
                AppLogger.logException(throwable)
                ErrorHandler.createErrorDialog(throwable)
                dismissIfShowing(dialog)
            })
        }
        dialog.show()
    }

    /**
     * Both the stop confirmation and the completion callbacks call this, so a dialog that is
     * already closed is left alone.
     */
    private fun dismissIfShowing(dialog: AlertDialog) {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * Supplies the order service of the current session.
     */
    private object SessionSupplier : Callable<OrderService> {
        override fun call(): OrderService {
            return PosAccount.getSession().paymentModule
        }
    }

    /**
     * Dismissal and cancellation each unsubscribe the shared guard, which stops any split still in
     * progress.
     */
    private class DialogDismissListener(private val subscriptions: SubscriptionGuard)
        : DialogInterface.OnDismissListener {
        override fun onDismiss(dialog: DialogInterface?) {
            subscriptions.unsubscribe()
        }
    }

    private class DialogCancelListener(private val subscriptions: SubscriptionGuard)
        : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            subscriptions.unsubscribe()
        }
    }
}
