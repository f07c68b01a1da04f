/*
 * Computes checkout totals for an OrderCheckoutPresenter by reading its receipt and state each
 * time it is asked, so it holds no copies of its own. buildTipsVariants merges the server's tip
 * percents with the defaults into a list of TIPS_VARIANT_COUNT entries sorted by percent.
 * discountTotal and markupTotal sum the receipt's amounts on every read. applySurchargeTaxes
 * rewrites the UI-only surcharge entries in the receipt's tax list; because it first removes every
 * entry flagged isSurchargeTaxForUi, repeated calls replace those entries rather than pile them
 * up.
 */
package com.ixtavex.ypos.terminal.order.checkout

import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState
import com.ixtavex.ypos.terminal.core.models.ReceiptTax
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.core.models.SurchargeTax
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Comparator
import java.util.LinkedList

/**
 * Totals helpers for [OrderCheckoutPresenter]: tips variant list shaping,
 * discount/markup totals, and surcharge tax placement.
 */
class OrderTotalsCalculator(private val presenter: OrderCheckoutPresenter) {

    /** Build the rendered list of tip-percent variants. */
    fun buildTipsVariants(tipsVariants: List<DiscountCalculator>): List<DiscountCalculator> {
        // Keep exactly TIPS_VARIANT_COUNT options, falling back to the defaults.
        val defaultTipsVariants = OrderPresenterState.generateDefaultTipsVariants()
        // Defaults are copied into a LinkedList so pollFirst can take entries off the front, and
        // each default is used at most once across the steps below.
        var filteredVariants = LinkedList(defaultTipsVariants)

        var filteredServerVariants = LinkedList(tipsVariants)
        // remove non-positive percent tips from server
        filteredServerVariants.removeAll { it.percent <= 0 }
        // take the first default variant instead
        filteredServerVariants.add(filteredVariants.pollFirst())

        // Example with a count of 4: the server sends 0, 10, 15, 20. The 0 is dropped and the
        // default is appended, giving 4, so diff is 0. With only 10 from the server, the list
        // holds 2 entries, diff is -2, and two more defaults are polled. With 10, 15, 20, 25, 30,
        // the list holds 6 entries and the last two, the appended default and 30, are removed.
        var variantsDiff = filteredServerVariants.size - TIPS_VARIANT_COUNT
        if (variantsDiff > 0) {
            AppLogger.logException(PosFailThrowable("Too much Tips variants"))
            for (i in 0 until variantsDiff) {
                filteredServerVariants.removeLast()
            }
        } else if (variantsDiff < 0) {
            AppLogger.logException(PosFailThrowable("Too few Tips variants"))
            variantsDiff = -variantsDiff
            for (i in 0 until variantsDiff) {
                val variant = filteredVariants.pollFirst()
                variant?.let { filteredServerVariants.add(it) }
            }
        }
        // The size can still be wrong only if the defaults ran out during the top-up; then the
        // result is whatever default entries remain after the polls above.
        if (filteredServerVariants.size != TIPS_VARIANT_COUNT) {
            AppLogger.logException(PosFailThrowable("fallback to defaultTips variants when receive $tipsVariants"))
        } else {
            filteredVariants = filteredServerVariants
        }

        if (filteredVariants.size > 1) {
            // Sorted ascending by percent through TipsVariantComparator.
            filteredVariants.sortWith(TipsVariantComparator())
        }
        return filteredVariants
    }

    /**
     * Recomputed on every read; a null discount list gives zero, and a discount with a null
     * totalAmount adds nothing.
     */
    val discountTotal: BigDecimal
        get() {
            var total = BigDecimal.ZERO
            val allDiscounts = presenter.receipt.discounts
            if (allDiscounts != null) {
                for (i in allDiscounts.indices) {
                    val discount = allDiscounts[i]
                    total = total.add(discount.totalAmount?: BigDecimal.ZERO)
                }
            }
            return total
        }

    /**
     * Same summing as discountTotal, over the receipt's markups.
     */
    val markupTotal: BigDecimal
        get() {
            var total = BigDecimal.ZERO
            val allMarkups = presenter.receipt.markups
            if (allMarkups != null) {
                for (i in allMarkups.indices) {
                    val discount = allMarkups[i]
                    total = total.add(discount.totalAmount?: BigDecimal.ZERO)
                }
            }
            return total
        }

    /**
     * Replaces the surcharge taxes shown in the UI with the current ones.
     */
    fun applySurchargeTaxes(receipt: RestaurantOrderReceipt) {
        // Ensures the list exists so the removeAll and add calls below never run on null.
        if (receipt.taxes == null) receipt.taxes = ArrayList()
        // Remove surcharge taxes previously added for the UI.
        receipt.taxes.removeAll { it.isSurchargeTaxForUi }

        if (presenter.isSurchargeSkipped()) {
            // Skip adding surcharge to receipt.
            return
        }

        // With several tenders, each tender's surcharge taxes are folded into one ReceiptTax
        // through addAmountReplaceOther.
        if (presenter.hasMultipleTenders()) {
            // For multiple tenders join all surcharge taxes into one.
            val joinedTax = ReceiptTax()
            for(tender in presenter.state.multipleTenders) {
                for (tax: SurchargeTax in tender.surchargeTaxes) {
                    joinedTax.addAmountReplaceOther(tax)
                }
            }
            val totalAmount = joinedTax.totalAmount
            // compareTo is used instead of equals so the scale of the BigDecimal does not matter;
            // a null or zero joined total adds no tax line.
            if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) > 0) {
                joinedTax.isSurchargeTaxForUi = true
                receipt.taxes.add(joinedTax)
            }
        } else {
            // Otherwise add the single surcharge tax.
            val surchargeTaxObject = presenter.state.surchargeTax
            // A null surchargeTax in state adds nothing; otherwise it is copied into a new
            // ReceiptTax and flagged, with no check on its amount.
            surchargeTaxObject?.let {
                val tax = ReceiptTax(it)
                tax.isSurchargeTaxForUi = true
                receipt.taxes.add(tax)
            }
        }
    }

    /**
     * Casts each element to DiscountCalculator and orders by percent ascending, using
     * compareValues.
     */
    private class TipsVariantComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val d1 = (o1 as DiscountCalculator).percent
            val d2 = (o2 as DiscountCalculator).percent
            return compareValues(d1, d2)
        }
    }
}
