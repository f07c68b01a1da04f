/*
 * Adds credit to a gift card. The amount comes from a decimal-filtered field with a clear button.
 * isValid needs a card number and a positive amount. execute freezes both inputs, shows the
 * fragment's loading view and calls the presenter's applyCredit. Both outcomes restore the inputs
 * and the content view, and success also empties the amount. Text changes refresh the fragment's
 * action state and toggle the clear button.
 */
package com.ixtavex.ypos.terminal.store.giftcard

import android.text.InputFilter
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.AfterTextWatcher
import com.ixtavex.ypos.terminal.common.misc.DecimalInputFilter
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.ViewUtils
import com.ixtavex.ypos.terminal.common.ui.hide
import com.ixtavex.ypos.terminal.common.ui.setOnClick
import com.ixtavex.ypos.terminal.common.ui.show
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity
import com.ixtavex.ypos.terminal.store.fragments.GiftCardOpsFragment
import com.ixtavex.ypos.terminal.store.fragments.GiftCardOpsFragment.Mode
import java.math.BigDecimal

class RefillCardOperation(viewGroup: ViewGroup, giftCardOpsFragment: GiftCardOpsFragment) :
        GiftCardOperation(viewGroup, giftCardOpsFragment) {
    /*Views*/
    private val amountField: EditText
    private val clearButton: ImageView

    override val operationType: Mode
        get() = Mode.REFILL_CARD

    /**
     * This token is passed with each delayed clear-button update that the amount watcher posts.
     */
    private val lock = Any()

    /**
     * compareTo is used so that an amount like 0.00 counts as zero whatever its scale, and only an
     * amount strictly above zero passes.
     */
    override val isValid: Boolean
        get() = fragment.cardNumberEdit.text.toString().isNotEmpty() &&
                ViewUtils.getAmount(amountField).compareTo(BigDecimal.ZERO) > 0

    override fun execute() {
        if (fragment.mainUiStateController.isLoading) {
            Toaster.show(fragment.context, R.string.operation_in_progress)
            return
        }

        // Both inputs are frozen so the values sent cannot change mid-request.
        // showContentAndEnableBox restores them whichever way the request ends.
        fragment.cardNumberEdit.isEnabled = false
        amountField.isEnabled = false
        val showContentAndEnableBox = {
            fragment.cardNumberEdit.isEnabled = true
            amountField.isEnabled = true
            fragment.mainUiStateController.showContent()
        }
        fragment.mainUiStateController.showLoading()
        fragment.addSub(OrderMakerActivity.presenterOf(fragment)
                .applyCredit(fragment.cardNumber, ViewUtils.getAmount(amountField))
                .subscribe({
                    // Emptying the field fires the text watcher's empty branch, which hides the
                    // clear button and refreshes the action state.
                    amountField.setText("")
                    showContentAndEnableBox()
                }, { throwable ->
                    showContentAndEnableBox()
                    AppLogger.logException(throwable)
                    ErrorHandler.createErrorDialog(throwable)
                }))
    }

    init {

        amountField = view.findViewById<EditText>(R.id.refill_amount).apply {
            filters = arrayOf<InputFilter>(DecimalInputFilter())
            addTextChangedListener(AfterTextWatcher { text ->
                if (text.isEmpty()) {
                    fragment.updateActionState()
                    clearButton.hide()
                } else {
                    // Show the clear button after a short delay
                    ThreadUtils.postDelayed({
                        // The delayed callback can run after the fragment's view is gone, hence
                        // this check.
                        if (fragment.hasView()) {
                            fragment.updateActionState()
                            clearButton.show()
                        }
                    }, 300, lock)
                }
            })
        }

        // clearButton is assigned after the watcher above is attached. The watcher reaches it only
        // when the text later changes. setOnClick here yields the ImageView that is stored.
        clearButton = view.findViewById<ImageView>(R.id.refill_clear).setOnClick {
            amountField.setText("")
        }
    }
}
