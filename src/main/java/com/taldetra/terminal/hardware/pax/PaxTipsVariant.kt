/*
 * Pairs a selection number with a tip calculation and builds its label, "No Tip" at zero percent,
 * otherwise the formatted amount followed by the percent.
 */
package com.taldetra.terminal.hardware.pax

import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator

class PaxTipsVariant(val number: String, val tipsVariant: DiscountCalculator) {

    val title: String
    get() = if(tipsVariant.percent == 0) "No Tip" else "${Formatter.formatAmount(tipsVariant.amount)} (${tipsVariant.percent}%)"
}
