/*
 * Appends report rows to a LinearLayout in call order. Each property call inflates a label/value
 * row, fills both texts, adds the row to the layout and returns it so the caller can restyle it.
 * The resource, price and integer variants only turn their inputs into strings and delegate to
 * addProperty. addMetaInfo frames the date/user, store and terminal rows between two separators.
 */
package com.ixtavex.ypos.terminal.reports.views

import android.view.ViewGroup
import android.widget.LinearLayout

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.LabelValueRow
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.getFormattedString
import com.ixtavex.ypos.terminal.common.ui.getStringRes
import com.ixtavex.ypos.terminal.common.ui.inflate2
import com.ixtavex.ypos.terminal.common.ui.setBottomMargin
import com.ixtavex.ypos.terminal.common.ui.setLeftMargin
import com.ixtavex.ypos.terminal.common.ui.setRightMargin
import com.ixtavex.ypos.terminal.common.ui.setTopMargin
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.reports.summary.ReportsFragment

import java.math.BigDecimal

class ReportRows(private val viewGroup: LinearLayout) {

    fun addProperty(titleString: String, amountString: String): LabelValueRow {
        val root = viewGroup.inflate2(R.layout.report_li_property, viewGroup, false)
        val lv = LabelValueRow(root, null)

        lv.label.setText(titleString)
        lv.value.setText(amountString)

        // Rows go to the end of the layout, so the order of calls is the order on screen.
        viewGroup.addView(lv.root)

        return lv
    }

    fun addPropertyRes(titleResource: Int, amountString: String): LabelValueRow {
        return viewGroup.getStringRes(titleResource)
                .let {
                    addProperty(it, amountString)
                }
    }

    fun addPriceResProperty(titleResource: Int, amount: BigDecimal): LabelValueRow {
        val amountString = Formatter.formatAmount(amount)
        return addPropertyRes(titleResource, amountString)
    }

    fun addPriceProperty(title: String, amount: BigDecimal): LabelValueRow {
        val amountString = Formatter.formatAmount(amount)
        return addProperty(title, amountString)
    }

    fun addIntResProperty(titleResource: Int, amount: Int): LabelValueRow {
        // Uses plain toString with no grouping, so 1500 shows as "1500", unlike the price rows
        // formatted by Formatter.formatAmount.
        val amountString = amount.toString()
        return addPropertyRes(titleResource, amountString)
    }

    fun addSeparator() {
        // The separator gets 6 dp of margin above and below, converted to pixels before it is
        // added.
        viewGroup.inflate2(R.layout.base_separator, viewGroup, false).also { v ->
            v.setTopMargin(DeviceUtils.dpToPixels(6.0f))
            v.setBottomMargin(DeviceUtils.dpToPixels(6.0f))
            viewGroup.addView(v)
        }
    }

    fun addMetaInfo(metaInfo: ReportsFragment.ReportSummary) {
        addSeparator()

        // If userName is null, toString yields the text "null" in the value.
        addProperty(metaInfo.dateText, metaInfo.userName.toString()).also {
            // The layout params are changed after the row is already in the layout. The value
            // width becomes WRAP_CONTENT, and its 140 dp left margin sets where the value starts.
            it.value.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            it.value.setLeftMargin(DeviceUtils.dpToPixels(140.0f))
        }

        // The store and terminal rows put the filled template in the label and leave the value
        // empty. Each label gets a 2 dp right margin.
        viewGroup.getFormattedString(R.string.store_template, metaInfo.store)
                .let { String ->
                    addProperty(String, "").also {
                        it.label.setRightMargin(DeviceUtils.dpToPixels(2.0f))
                    }
                }

        viewGroup.getFormattedString(R.string.terminal_template, metaInfo.terminal)
                .let { String ->
                    addProperty(String, "").also {
                        it.label.setRightMargin(dpToPx(2))
                    }
                }

        // Closing separator, so the meta block has a separator above and below it.
        addSeparator()
    }
}
