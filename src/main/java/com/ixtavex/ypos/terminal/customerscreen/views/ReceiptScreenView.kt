/*
 * Shows an order receipt on a customer-facing screen: a full-size promo image layer behind a
 * centered, fixed-width column of receipt sections. ReceiptScreenView measures and positions the
 * two promo images and, once addSections has run, the ReceiptSections views, giving the items list
 * whatever height the header, taxes, discounts and totals leave. ReceiptSections owns the inflated
 * section views and passes bind(OrderSummary) on to four holders, each filling one section from
 * the summary and from AppSettings toggles. On the first measure with a non-zero width the view
 * loads its background image and asks the presentation to refresh receipts.
 */
package com.ixtavex.ypos.terminal.customerscreen.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.BaseViewHolder
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.dpToPxFloat
import com.ixtavex.ypos.terminal.common.ui.exactly
import com.ixtavex.ypos.terminal.common.ui.getSpecSize
import com.ixtavex.ypos.terminal.common.ui.hide
import com.ixtavex.ypos.terminal.common.ui.layoutAt
import com.ixtavex.ypos.terminal.common.ui.setVisible
import com.ixtavex.ypos.terminal.common.ui.show
import com.ixtavex.ypos.terminal.common.ui.unspecified
import com.ixtavex.ypos.terminal.common.ui.withElevation
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.common.util.formatAmount
import com.ixtavex.ypos.terminal.common.util.Formatter.formatOrderTitleTemplate
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import com.ixtavex.ypos.terminal.core.models.ReceiptTax
import com.ixtavex.ypos.terminal.customerscreen.CustomerScreenPresentation
import com.ixtavex.ypos.terminal.customerscreen.OrderSummary
import java.math.BigDecimal
import java.math.BigDecimal.ZERO
import kotlin.math.abs

/**
 * Draws and layout one by one independent parts of Order
 */
@SuppressLint("ViewConstructor")
class ReceiptScreenView constructor(
    context: Context, private val presentation: CustomerScreenPresentation
) : ViewGroup(context) {
    /**
     * Null until addSections runs; measure, layout and getRv then handle only the promo images.
     */
    private var sections: ReceiptSections? = null
    /**
     * Full-size image layer at the bottom; it becomes the terminal background on the first measure
     * with a real width.
     */
    var firstPromo: ImageView = AppCompatImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    /**
     * Second full-size layer at the same position, hidden from the start and drawn over firstPromo
     * because it is added after it.
     */
    var secondPromo: ImageView = AppCompatImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        hide()
    }
    // the background is applied once, on the first measure with a known width
    private var pendingBackground = true

    /**
     * The promos become the first two children. The section views added later by addSections carry
     * an 8dp elevation, so they draw above them.
     */
    init {
        addView(firstPromo)
        addView(secondPromo)
    }

    /**
     * Gives callers the sections (for example itemsList); returns null before addSections.
     */
    fun getRv(): ReceiptSections? = sections

    /**
     * Takes the spec sizes as the exact size for itself and both promos, whatever the spec mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getSpecSize(widthMeasureSpec)
        val height = getSpecSize(heightMeasureSpec)
        val exactlyWidth = exactly(width)
        val exactlyHeight = exactly(getSpecSize(heightMeasureSpec))
        firstPromo.measure(exactlyWidth, exactlyHeight)
        secondPromo.measure(exactlyWidth, exactlyHeight)
        setMeasuredDimension(width, getSpecSize(heightMeasureSpec))
        // The four wrap-content sections are measured before itemsList because its exact height
        // subtracts their measured heights; the separator spans the full height.
        sections?.let {
            val unspecified = unspecified(0)
            val exactly = exactly(420.dpToPx())
            it.headerView.measure(exactly, unspecified)
            it.totalsView.measure(exactly, unspecified)
            it.discountsView.measure(exactly, unspecified)
            it.taxesView.measure(exactly, unspecified)
            it.separator.measure(exactly, exactlyHeight)
            // Example: height 1080 minus discounts 50, totals 200, taxes 80 and header 100 leaves
            // the list exactly 650 tall, so in onLayout it ends where the taxes section starts.
            it.itemsList.measure(
                exactly, exactly(
                    height - it.discountsView.measuredHeight - it.totalsView.measuredHeight -
                            it.taxesView.measuredHeight - it.headerView.measuredHeight
                )
            )
        }
        // Runs only once, after the parent gives a real width. Clearing the flag first stops any
        // later re-measure, including one caused by the refresh below, from running this block
        // again.
        if (width > 0 && pendingBackground) {
            pendingBackground = false
            firstPromo.apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageResource(R.drawable.app_bg_terminal)
            }
            presentation.refreshReceipts()
        }
    }

    /**
     * Both promos sit at the top-left corner. The column is centred using itemsList's width: with
     * measuredWidth 1920 and a 420px column, leftOffset is 960 - 210 = 750.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        layoutAt(firstPromo, 0, 0)
        layoutAt(secondPromo, 0, 0)
        sections?.let {
            val halfWidth = measuredWidth / 2
            val leftOffset = halfWidth - it.itemsList.measuredWidth / 2
            // Header goes at the top and the list directly under it; the separator also starts at
            // the top, behind the full column height.
            layoutAt(it.headerView, leftOffset, 0)
            layoutAt(it.itemsList, leftOffset, it.headerView.measuredHeight)
            layoutAt(it.separator, leftOffset, 0)
            // The bottom sections stack upward from the bottom edge. Discounts reads
            // totalsView.top and taxes reads discountsView.top, so these three calls must stay in
            // this order.
            layoutAt(it.totalsView, leftOffset, measuredHeight - it.totalsView.measuredHeight)
            layoutAt(it.discountsView, leftOffset, it.totalsView.top - it.discountsView.measuredHeight)
            layoutAt(it.taxesView, leftOffset, it.discountsView.top - it.taxesView.measuredHeight)
        }
    }

    /**
     * Creates a new set of sections and attaches them. Among these equally elevated views, child
     * order decides drawing order, so the separator is lowest and the header is on top.
     */
    fun addSections() {
        val sections = ReceiptSections()
        this.sections = sections
        addView(sections.separator)
        addView(sections.itemsList)
        addView(sections.discountsView)
        addView(sections.totalsView)
        addView(sections.taxesView)
        addView(sections.headerView)
    }

    /**
     * An inner class, so its views use the outer view's context and can be inflated against the
     * outer ViewGroup.
     */
    inner class ReceiptSections {
        /**
         * A single 8dp elevation shared by every section view.
         */
        private val spacing = 8.dpToPxFloat()
        val separator = View(context).apply {
            elevation = spacing
            setBackgroundResource(R.drawable.white)
        }
        val itemsList: RecyclerView = RecyclerView(context)
            .withElevation(spacing)
        val totalsView = inflateLayout(R.layout.order_li_receipt_total_closed)
            .withElevation(spacing)
        /**
         * Each holder wraps the view inflated just before it, so its lookups search only that
         * section.
         */
        private val totalsHolder: TotalsHolder = totalsView.let(::TotalsHolder)
        val discountsView = inflateLayout(R.layout.order_li_receipt_discounts)
            .withElevation(spacing)
        private val discountsHolder: DiscountsHolder = discountsView.let(::DiscountsHolder)
        val taxesView = inflateLayout(R.layout.order_li_taxes)
            .withElevation(spacing)
        private val taxesHolder: TaxesHolder = taxesView.let(::TaxesHolder)
        val headerView = inflateLayout(R.layout.order_li_status_header_with_order)
            .withElevation(spacing)
        private val headerHolder: OrderHeaderHolder = headerView.let(::OrderHeaderHolder)

        /**
         * Fills totals, discounts, taxes and header from one summary; itemsList is not bound here.
         */
        fun bind(orderSummary: OrderSummary) {
            totalsHolder.bind(orderSummary)
            discountsHolder.bind(orderSummary)
            taxesHolder.bind(orderSummary)
            headerHolder.bind(orderSummary)
        }

        /**
         * Inflating against the outer ViewGroup without attaching gives the root proper layout
         * params; addSections does the attaching.
         */
        private fun inflateLayout(@LayoutRes layout: Int): View =
            LayoutInflater.from(this@ReceiptScreenView.context)
                .inflate(layout, this@ReceiptScreenView, false)
    }

    class TotalsHolder constructor(view: View) : BaseViewHolder(view) {
        private var subtotal: TextView? = findView(R.id.subtotalAmount)
        private var tipsAmount: TextView? = findView(R.id.tipsAmount)
        private var tipsLabel: TextView? = findView(R.id.tipsLabel)
        private var surcharge: TextView? = findView(R.id.surcharge)
        private var surchargeAmount: TextView? = findView(R.id.surchargeAmount)
        private var serviceFee: TextView? = findView(R.id.serviceFee)
        private var serviceFeeAmount: TextView? = findView(R.id.serviceFeeAmount)
        private var total: TextView? = findView(R.id.totalAmount)
        private var pointsSpentLabel: TextView? = findView(R.id.pointsSpentLabel)
        private var pointsSpent: TextView? = findView(R.id.pointsSpent)
        private var pointsEarnedLabel: TextView? = findView(R.id.pointsEarnedLabel)
        private var pointsEarned: TextView? = findView(R.id.pointsEarned)

        /**
         * The subtotal text comes from balanceDue and the total from calculatedTotal. Tips appear
         * only for a positive adjustment.
         */
        fun bind(orderSummary: OrderSummary) {
            subtotal!!.text = formatAmount(orderSummary.balanceDue)
            total!!.text = formatAmount(orderSummary.calculatedTotal)
            val adjustment = orderSummary.adjustment
            if (tipsAmount != null && adjustment > ZERO) {
                tipsAmount!!.text = formatAmount(adjustment)
                tipsAmount!!.show()
                tipsLabel!!.show()
            } else {
                tipsAmount!!.hide()
                tipsLabel!!.hide()
            }
            // The points rows show quantityCount as spent and itemCount as earned. Each row is
            // hidden when its value is zero and skipped entirely when its views are absent from
            // the layout.
            if (pointsSpentLabel != null && pointsSpent != null) {
                val spent = orderSummary.quantityCount
                val pointsSpent = spent != 0
                pointsSpentLabel!!.visibility = if (pointsSpent) View.VISIBLE else View.GONE
                this.pointsSpent!!.visibility = if (pointsSpent) View.VISIBLE else View.GONE
                this.pointsSpent!!.text = spent.toString()
            }
            if (pointsEarnedLabel != null && pointsEarned != null) {
                val earned = orderSummary.itemCount
                val pointsEarned = earned != 0
                pointsEarnedLabel!!.visibility = if (pointsEarned) View.VISIBLE else View.GONE
                this.pointsEarned!!.visibility = if (pointsEarned) View.VISIBLE else View.GONE
                this.pointsEarned!!.text = earned.toString()
            }
            // Fees appear only when the build flag and the customer-screen fee setting are both on
            // and at least one of tip or deposit is non-null. The surcharge row shows tip and the
            // service-fee row shows deposit.
            val isVisible = if (BuildFlags.isEnabled() && AppSettings.isCustomerScreenShowFees()) {
                val tip = orderSummary.tip
                val deposit = orderSummary.deposit
                if (tip != null || deposit != null) {
                    surchargeAmount!!.text = formatAmount(tip)
                    serviceFeeAmount!!.text = formatAmount(deposit)
                    true
                } else
                    false
            } else
                false
            if (isVisible) {
                surchargeAmount!!.show()
                surcharge!!.show()
                serviceFeeAmount!!.show()
                serviceFee!!.show()
            } else {
                surchargeAmount!!.hide()
                surcharge!!.hide()
                serviceFeeAmount!!.hide()
                serviceFee!!.hide()
            }
        }
    }

    /**
     * Shows discounts as two parallel TextViews, names in one and amounts in the other, matched
     * line by line.
     */
    class DiscountsHolder constructor(view: View) : BaseViewHolder(view) {
        // when set, positive amounts are listed instead of zero and negative ones
        private var includeNegative = false
        private var discountNames: TextView? = findView(R.id.discount_name)
        private var discountAmounts: TextView? = findView(R.id.discount_amount)

        /**
         * Because includeNegative stays false, entries with a positive value are skipped, and
         * zero, negative or null values (null counts as signum 0) are listed. Example: Cash at -2,
         * Card at 3 and Gift at null list Cash and Gift on two lines.
         */
        fun bind(orderSummary: OrderSummary) {
            var discountsPresent = false
            var names = ""
            var amounts = ""
            // With the discount setting off nothing is iterated, so both texts are cleared and the
            // whole section is hidden.
            val known = if (AppSettings.isCustomerScreenShowDiscount())
                orderSummary.paymentsByMethod
            else
                null
            known?.forEach { (key, value) ->
                val signum = value?.signum() ?: 0
                if (!includeNegative && signum > 0 || includeNegative && signum <= 0)
                    return@forEach
                discountsPresent = true
                // both still share the initial empty literal until the first entry is appended
                if (names !== amounts) {
                    names += "\n"
                    amounts += "\n"
                }
                names += key
                amounts += formatAmount(value)
            }
            discountNames!!.text = names
            discountAmounts!!.text = amounts
            itemView.setVisible(discountsPresent)
        }
    }

    class TaxesHolder constructor(view: View) : BaseViewHolder(view) {
        private var taxesContent: LinearLayout? = findView(R.id.taxes_content)
        private var totalAmount: TextView? = findView(R.id.totalAmount)

        fun bind(orderSummary: OrderSummary) {
            val known = if (AppSettings.isCustomerScreenShowTaxes())
                orderSummary.receipt.taxes
            else
                emptyList<ReceiptTax>()
            // When taxes are switched off or the list is empty, the container is hidden and its
            // existing rows are kept for the next bind.
            if (Utilities.isEmpty(known)) {
                taxesContent!!.visibility = View.GONE
            } else {
                taxesContent!!.visibility = View.VISIBLE
                // The first two children of taxesContent are fixed and tax rows start at index 2.
                // So ids is the current row count, and size is the surplus (positive) or shortfall
                // (negative) of rows.
                val ids = taxesContent!!.childCount - 2
                val size = ids - known.size
                // Example: childCount 5 holds 3 rows, so with 1 tax size is 2 and index 2 is
                // removed twice. With no rows and 2 taxes, size is -2 and two rows are inflated
                // and appended at the end.
                when {
                    size < 0 -> LayoutInflater.from(itemView.context)
                        .apply {
                            repeat(abs(size)) {
                                inflate(R.layout.order_li_tax, taxesContent, true)
                            }
                        }
                    size > 0 -> {
                        repeat(size) {
                            taxesContent!!.removeViewAt(2)
                        }
                    }
                }
                // Adds up each tax's totalAmount while filling its row; the total view is optional
                // in the layout.
                var totalAmount = BigDecimal(0)
                known.forEachIndexed { index, tax ->
                    val view = taxesContent!!.getChildAt(index + 2) as ViewGroup
                    view.findViewById<TextView>(R.id.tax_name).apply {
                        text = tax.taxName
                    }
                    view.findViewById<TextView>(R.id.tax_amount).apply {
                        text = formatAmount(tax.totalAmount)
                    }
                    totalAmount = totalAmount.add(tax.totalAmount)
                }
                this.totalAmount?.text = formatAmount(totalAmount)
            }
        }
    }

    class OrderHeaderHolder constructor(view: View) : BaseViewHolder(view) {
        private var orderNumber: TextView? = findView(R.id.order_number_label)
        private var orderType: TextView? = findView(R.id.order_type)
        private var orderStatus: TextView? = findView(R.id.order_status)

        /**
         * A missing type or status falls back to the unknown strings. The status icon goes in the
         * right-hand compound drawable slot, with the void icon used when the status is null.
         */
        fun bind(orderSummary: OrderSummary) {
            val order = orderSummary.order
            val res = itemView.resources
            orderNumber?.text = formatOrderTitleTemplate(R.string.order_number_template, order).build()
            if (order.type == null)
                orderType!!.setText(R.string.unknown_type)
            else
                orderType!!.setText(order.type.nameRes)
            if (null == order.status) {
                orderStatus!!.text = res.getString(R.string.unknown_status)
                orderStatus!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_status_void, 0)
            } else {
                val status = order.status
                orderStatus!!.text = res.getString(status.nameRes)
                orderStatus!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, status.icon18Res, 0)
            }
        }
    }
}
