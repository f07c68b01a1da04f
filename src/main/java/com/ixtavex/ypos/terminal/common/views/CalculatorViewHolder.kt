/*
 * Runs the arithmetic for a CalculatorView. Amounts from an AmountKeypad wrapped around the
 * numeric pad go to onAmountChanged, which recomputes resultValue from prevValue, the pending
 * operator and the new entry. Operator clicks go to onOperatorPressed, which commits the result as
 * the next left operand and zeroes the display. Every change is reported through resultListener.
 * The awaitingOperand flag lets a MUL or DIV followed by another operator keep its left operand
 * instead of the zero result those operators show while waiting.
 */
package com.ixtavex.ypos.terminal.common.views

import android.view.View
import com.ixtavex.ypos.terminal.common.network.createErrorDialog
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.formatAmount
import com.ixtavex.ypos.terminal.common.views.CalculatorViewHolder.Operator.ADD
import com.ixtavex.ypos.terminal.common.views.CalculatorViewHolder.Operator.DIV
import com.ixtavex.ypos.terminal.common.views.CalculatorViewHolder.Operator.EQ
import com.ixtavex.ypos.terminal.common.views.CalculatorViewHolder.Operator.MUL
import com.ixtavex.ypos.terminal.common.views.CalculatorViewHolder.Operator.SUB
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import java.math.BigDecimal
import java.math.RoundingMode

class CalculatorViewHolder(private val view: CalculatorView) : View.OnClickListener {

    private val tag = "CalculatorViewHolder"

    val amountInput: AmountKeypad
    /**
     * EQ means no pending operation, so an entered amount becomes the result as is.
     */
    private var operator = Operator.EQ
    private var resultValue: BigDecimal = BigDecimal.ZERO
    private var prevValue: BigDecimal = BigDecimal.ZERO
    private var editValue: BigDecimal = BigDecimal.ZERO
    /**
     * True after MUL or DIV is pressed until an amount is entered; prevValue still holds the left operand.
     */
    private var awaitingOperand = false

    /**
     * Receives the result, the left operand and the pending operator; it does nothing until
     * replaced.
     */
    var resultListener: (result: BigDecimal, input: BigDecimal, op: Operator) -> Unit = { _, _, _ -> }

    /**
     * A null amount is logged and ignored. Otherwise, with prevValue 12 and SUB pending, an entry
     * of 5 yields a result of 7.
     */
    private fun onAmountChanged(amount: BigDecimal?) {
        try {
            AppLogger.logDebug(tag, "onAmountChanged $amount")
            if (amount == null) {
                AppLogger.logException(PosFailThrowable(PosFail.fromMissingArgument("amount")))
                return
            }
            editValue = amount
            // Any entered amount ends the wait started by MUL or DIV.
            awaitingOperand = false
            when (operator) {
                DIV -> {
                    resultValue = try {
                        // The quotient keeps prevValue's scale before being set to two places, so
                        // 10.00 ÷ 3 gives 3.33. Division by zero throws and is turned into a zero
                        // result.
                        prevValue.divide(editValue, RoundingMode.HALF_EVEN).setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    } catch (e: Exception) {
                        AppLogger.logException(e)
                        BigDecimal.ZERO
                    }
                }
                MUL -> {
                    resultValue = prevValue.multiply(editValue).setScale(2, BigDecimal.ROUND_HALF_DOWN)
                }
                SUB -> {
                    resultValue = prevValue.subtract(editValue)
                }
                ADD -> {
                    resultValue = prevValue.add(editValue)
                }
                EQ -> {
                    resultValue = editValue
                }
                else -> {
                }
            }

            resultListener.invoke(resultValue, prevValue, operator)
        } catch (e: Exception) {
            AppLogger.logException(e)
            createErrorDialog(e)
        }
    }

    /**
     * Buttons are matched by identity against the view's own buttons; any other view is ignored.
     */
    override fun onClick(v: View?) {
        if (v == view.acButton) {
            onOperatorPressed(Operator.ALL_CLEAR)
        } else if (v == view.cButton) {
            onOperatorPressed(Operator.CLEAR)
        } else if (v == view.divButton) {
            onOperatorPressed(DIV)
        } else if (v == view.mulButton) {
            onOperatorPressed(MUL)
        } else if (v == view.subButton) {
            onOperatorPressed(SUB)
        } else if (v == view.addButton) {
            onOperatorPressed(ADD)
        } else if (v == view.eqButton) {
            onOperatorPressed(EQ)
        }
    }

    /**
     * C only clears the entry, recomputing with the pending operator: 12 with ADD pending becomes
     * 12. AC also drops the operator and operands, so the result becomes 0.
     */
    private fun onOperatorPressed(op: Operator) {
        var amountToDisplay: BigDecimal = BigDecimal.ZERO
        if (op == Operator.CLEAR || op == Operator.ALL_CLEAR) {
            if (op == Operator.ALL_CLEAR) {
                operator = EQ
                prevValue = BigDecimal.ZERO
                resultValue = BigDecimal.ZERO
            }
            onAmountChanged(BigDecimal.ZERO)
            displayAmount(amountToDisplay)
        } else {
            // After MUL or DIV, onAmountChanged(0) has left the result at 0. Restoring prevValue
            // here means 8 × followed by + keeps 8 as the left operand.
            if (awaitingOperand) {
                resultValue = prevValue
                awaitingOperand = false
            }
            if (op == EQ) {
                // "=" shows the current result and keeps it as the next operand
                amountToDisplay = resultValue
                // Keeping the result as prevValue lets a following operator continue from it.
                prevValue = amountToDisplay
                operator = op
            } else {
                // Commits the running total: after 5 + 3 shows 8, pressing − makes 8 the left
                // operand.
                prevValue = resultValue
                operator = op
                // The zero entry yields 0 for MUL and, through the division-by-zero catch, 0 for
                // DIV. The flag is set only afterwards because onAmountChanged clears it.
                if (op == MUL || op == DIV) {
                    displayAmount(BigDecimal.ZERO)
                    onAmountChanged(BigDecimal.ZERO)
                    awaitingOperand = true
                    return
                }
            }
            displayAmount(amountToDisplay)
            resultListener.invoke(resultValue, prevValue, operator)
        }
    }

    /**
     * Uses the keypad's current display field, or asks its provider for one, writes the formatted
     * amount, then has the keypad reposition the caret.
     */
    fun displayAmount(amount: BigDecimal) {
        val display = amountInput.display ?: amountInput.displayProvider.call()
        display.setText(formatAmount(amount))
        amountInput.moveCaretAfterDot(display, 0)
    }

    init {
        // Amounts typed on the view's numeric pad reach this holder only through this callback.
        amountInput = AmountKeypad(view.numPad).also {
            it.setAmountCallback { _, amount ->
                onAmountChanged(amount)
            }
        }

        // All seven operator buttons share this holder as their click listener.
        view.acButton.setOnClickListener(this)
        view.cButton.setOnClickListener(this)
        view.divButton.setOnClickListener(this)
        view.mulButton.setOnClickListener(this)
        view.subButton.setOnClickListener(this)
        view.addButton.setOnClickListener(this)
        view.eqButton.setOnClickListener(this)
    }

    /**
     * Each symbol is also the label CalculatorView puts on the matching button.
     */
    enum class Operator(val symbol: String) {
        ALL_CLEAR("AC"),
        CLEAR("C"),
        DIV("÷"),
        MUL("×"),
        SUB("−"),
        ADD("+"),
        EQ("=")
    }
}
