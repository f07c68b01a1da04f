/*
 * Runs a quick-sale screen: the cashier keys an amount on a calculator bound to the amount field,
 * and one of three payment buttons turns that total into a basic-sale order and opens checkout
 * with the chosen payment type. The calculator's result listener is the only place that changes
 * total after setup, and it also enables the buttons once the total is above zero. onClick checks
 * the total again before it creates the order. Loading notifications whose first argument is the
 * parent fragment switch the view between loading, content and error states.
 */
package com.ixtavex.ypos.terminal.basicsales

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.ui.base.DrawerActivity
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.amountentry.AmountEntryView
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.IntentHelper
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.views.CalculatorViewHolder
import com.ixtavex.ypos.terminal.core.ServerEndpoints
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.models.Order
import com.ixtavex.ypos.terminal.core.models.PaidByStatus
import rx.functions.Action1
import java.math.BigDecimal

class BasicSalesFragment : BaseFragment(), View.OnClickListener,
        NotificationCenter.NotificationObserver {
    private lateinit var salesView: AmountEntryView
    private lateinit var calcViewHolder: CalculatorViewHolder
    private lateinit var mobileButton: AppCompatButton
    private lateinit var cardButton: AppCompatButton
    private lateinit var cashButton: AppCompatButton
    /**
     * This holds the last calculator result. It starts at zero, so the payment buttons stay
     * disabled and onClick refuses to pay until a positive value arrives.
     */
    private var total = BigDecimal.ZERO

    override val logTag: String get() {
        return BasicSalesFragment.tag
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The whole view is built in code rather than inflated, and onViewCreated depends on that
        // when it casts the root view to AmountEntryView.
        return AmountEntryView(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        salesView = view as AmountEntryView
        (activity as DrawerActivity).setToolbar(salesView.toolbar)
        getActivity()!!.setTitle(R.string.basic_sales)
        val endpoint = ServerEndpoints.getSelected()
        val isSpecial = endpoint.isSpecialRegion

        mobileButton = salesView.button0
        mobileButton.setText(PaidByStatus.MOBILE.nameResId)

        // Card and cash swap places depending on the current endpoint
        cardButton = if (isSpecial) salesView.button1 else salesView.button2
        cardButton.setText(R.string.card)
        // Cash always takes whichever of button1 and button2 card did not. For example, in a
        // special region card is button1 and cash is button2, and otherwise the two are reversed.
        cashButton = if (isSpecial) salesView.button2 else salesView.button1
        cashButton.setText(R.string.cash)
        cashButton.setOnClickListener(this)
        cardButton.setOnClickListener(this)
        mobileButton.setOnClickListener(this)

        // The buttons start disabled, and only the calculator result listener enables them again.
        enableButtons(false)

        salesView.editAmount.setText(Formatter.formatAmount(BigDecimal.ZERO))

        val calculator = salesView.calculator
        calcViewHolder = CalculatorViewHolder(calculator)
        calcViewHolder.amountInput.attachTo(salesView.editAmount)

        calcViewHolder.amountInput.setDisplayProvider { salesView.editAmount }

        // Each calculator result replaces total and redraws the amounts. The buttons are enabled
        // only for a strictly positive result, so 0 or -5 keeps them off.
        calcViewHolder.resultListener = { resultValue, prevValue, state ->
            total = resultValue
            salesView.showAmounts(resultValue, prevValue, state)
            val amount = total.compareTo(BigDecimal.ZERO) > 0
            enableButtons(amount)
        }

        // This draws the starting zero as a finished EQ result before any input is made.
        salesView.showAmounts(total, total, CalculatorViewHolder.Operator.EQ)
        // No display attached yet: simulate a touch on the amount field
        if (calcViewHolder.amountInput.display == null) {
            // The touch runs 64 ms later. It reads its listener from the field's tag, so the field
            // must carry a View.OnTouchListener there or the cast throws.
            ThreadUtils.afterDelay({
                (salesView.editAmount.tag as View.OnTouchListener).onTouch(salesView.editAmount, null)
            }, 64)
        }

        salesView.tryAgainButton.visibility = View.GONE

        // This registers for the three loading events, and didReceivedNotification filters them by
        // parent fragment.
        this.observe(this, NotificationCenter.loadingStarted, NotificationCenter.loadingFinished, NotificationCenter.loadingFailed)
    }

    private fun enableButtons(enable: Boolean) {
        mobileButton.isEnabled = enable
        cashButton.isEnabled = enable
        cardButton.isEnabled = enable
    }

    /**
     * Maps the clicked button to a payment type. An unrecognised view is logged and shown in an
     * error dialog, and no order is created.
     */
    override fun onClick(v: View?) {
        val paidByStatus: PaidByStatus
        when {
            v == cardButton -> {
                paidByStatus = PaidByStatus.CREDIT_CARD
            }
            v == mobileButton -> {
                paidByStatus = PaidByStatus.MOBILE
            }
            v == cashButton -> {
                paidByStatus = PaidByStatus.CASH
            }
            else -> {
                val throwable: Throwable = PosFailThrowable("Strange BasicSales unknown view clicked")
                AppLogger.logException(throwable)
                ErrorHandler.createErrorDialog(throwable)
                return
            }
        }

        // This checks the amount independently of the button state. A total of zero or below shows
        // CANNOT_PAY_FOR_EMPTY_ORDER instead of creating an order.
        if (total.compareTo(BigDecimal.ZERO) > 0) {
            val session = PosAccount.getSession()

            // The order subscription is handed to addSub. On success, checkout starts with the
            // chosen payment type, and any error goes to ErrorLogger.
            addSub(session.terminalModule.createBasicSaleOrder(total)
                    .subscribe(Action1<Order> { order -> IntentHelper.startOrderCheckout(activity, order, false, false, false, paidByStatus) }, ErrorLogger))
        } else {
            val throwable = PosFailThrowable(PosFailType.CANNOT_PAY_FOR_EMPTY_ORDER)
            ErrorHandler.createErrorDialog(throwable)
            AppLogger.logException(throwable)
        }
    }

    override fun didReceivedNotification(id: Int, vararg args: Any?) {
        // Only events whose args[0] is this fragment's parent are handled, and all others are
        // ignored. For loadingFailed, args[1] must be a Throwable, and its description becomes the
        // error label text.
        if (id == NotificationCenter.loadingStarted && args[0] == parentFragment) {
            salesView.uiState.showLoading()
        } else if (id == NotificationCenter.loadingFinished && args[0] == parentFragment) {
            salesView.uiState.showContent()
        } else if (id == NotificationCenter.loadingFailed && args[0] == parentFragment) {
            salesView.uiState.showError()
            salesView.errorUiLabel.text = PosFail.fromThrowable(args[1] as Throwable)
                    .getErrorDescription(context)
                    .message
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This is the error callback for order creation. It logs the throwable first and then shows it
     * in an error dialog.
     */
    private object ErrorLogger : Action1<Throwable> {
        override fun call(throwable: Throwable) {
            logError(throwable)
        }

        private fun logError(e: Throwable) {
            AppLogger.logException(e)
            ErrorHandler.createErrorDialog(e)
        }
    }

    companion object {
        private val tag = "BasicSalesFragment"

        fun newInstance(): BaseFragment {
            return BasicSalesFragment()
        }
    }
}
