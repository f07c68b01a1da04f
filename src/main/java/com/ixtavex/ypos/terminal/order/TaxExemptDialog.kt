/*
 * Collects one option for the surcharge plus one for each receipt item that has taxes, each
 * preselected from its current state, and shows them in a MultiSelectView inside a full-screen
 * dialog. Once the dialog is shown, the OK click listener is replaced, so pressing OK starts
 * submitExemptions() instead of closing the dialog. That call shows a loading state, disables both
 * buttons and asks the presenter to reload receipts for the chosen ids. The dialog closes only
 * when the call succeeds; on failure the error is logged and shown and the buttons are enabled
 * again.
 */
package com.ixtavex.ypos.terminal.order

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.UiStateController
import com.ixtavex.ypos.terminal.common.misc.TitledOption
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.views.MultiSelectView
import com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController

/**
 * Lets the user choose the surcharge and the taxed order items that are exempt from tax.
 */
class TaxExemptDialog(
    private val fragment: BaseFragment,
    private val presenter: OrderScreenController) {

    /**
     * Option values are ids: the presenter's instanceId for the surcharge and orderItemId for
     * items. The selected flag starts as presenter.isUnderpaid for the surcharge and as
     * isTaxExempt for items.
     */
    private val items: MutableList<TitledOption<String>>
    private lateinit var uiStateController: UiStateController
    private var dialog: AlertDialog? = null
    private var okButton: View? = null
    private var cancelButton: View? = null

    init {
        items = mutableListOf()
        items.add(TitledOption(
            DeviceUtils.getString(R.string.surcharge),
            OrderCheckoutPresenter.instanceId,
            presenter.isUnderpaid)
        )

        // A null receipt or item list adds nothing, leaving only the surcharge option. Items
        // without taxes are skipped.
        presenter.receipt?.orderedItems?.forEach { item ->
            if (item.hasTaxes()) {
                // The title shows quantity then name; for example, a quantity of 2 gives "2 x "
                // followed by the item name.
                val titleValue = TitledOption(
                    item.quantity.toString() + " x " + item.nameSafe,
                    item.orderItemId,
                    item.isTaxExempt)
                items.add(titleValue)
            }
        }
    }

    fun show() {
        if (items.isEmpty()) {
            AlertDialogHelper.showInfoDialog(fragment.context, DeviceUtils.getString(R.string.no_items_with_taxes))
            return
        }

        val view = LayoutInflater.from(fragment.context).inflate(R.layout.tax_exempt_d, null, false) as ViewGroup

        // Inserted at index 0, so the selection list becomes the first child of the inflated
        // layout.
        view.addView(
            MultiSelectView(fragment.context, items, -1, false),
            0,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        // Switches between the loading view and the content view. It must be built here because
        // submitExemptions() calls it.
        uiStateController = UiStateController.Builder()
            .setLoadingView(view.findViewById(R.id.loading_ui))
            .setContentView(view.findViewById(R.id.content_ui))
            .setFadeIn(R.anim.fade_in)
            .setFadeOut(R.anim.fade_out)
            .build()

        dialog = DialogHelper.DialogBuilder(fragment.context)
            .setTitleResId(R.string.exempt_tax)
            .setCustomView(view)
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            .setPositiveButton(R.string.ok_button_text, DialogInterface.OnClickListener { _, _ -> })
            .setNegativeButton(R.string.cancel_button_text, DialogInterface.OnClickListener { _, _ -> })
            .setCancelable(false)
            .create()

        // The buttons exist only after the dialog is shown, so they are fetched here. Replacing
        // OK's click listener keeps the dialog open during submission. Cancel keeps the builder's
        // listener and closes the dialog as usual.
        dialog?.setOnShowListener {
            okButton = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)
            cancelButton = dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
            okButton?.setOnClickListener { submitExemptions() }
        }

        dialog?.show()
    }

    private fun submitExemptions() {
        uiStateController.showLoading()
        okButton?.isEnabled = false
        cancelButton?.isEnabled = false

        // Values of all selected options, the surcharge id included. For example, with only one
        // item checked, that item's id alone is sent with taxExempt true.
        val exemptItems = items.filter { it.selected }.map { it.value }
        var taxExempt = exemptItems.isNotEmpty()
        // With nothing selected, every item is sent as not exempt.
        val itemIds = if (taxExempt) exemptItems else items.map { it.value }

        // On success the dialog is dismissed only if it is still showing. On error the loading
        // view is hidden and both buttons are re-enabled, so the user can retry or cancel.
        fragment.addSub(presenter.loadReceipts(itemIds, taxExempt).subscribe(
            { _ -> dialog?.let { if (it.isShowing) { it.dismiss() } } },
            { error -> run {
                AppLogger.logException(error)
                uiStateController.hideLoading()
                ErrorHandler.createErrorDialog(error)
                okButton?.isEnabled = true
                cancelButton?.isEnabled = true
            }}))
    }
}
