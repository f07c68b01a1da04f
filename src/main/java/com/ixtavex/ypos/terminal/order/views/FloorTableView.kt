/*
 * Draws one table on a floor plan as a view group: the table name, the numbers of the orders at
 * it, and icons for the lowest-ordinal order status and payment status, plus a cook hat when every
 * order has all its items sent to the kitchen. bind sets the table, click handler and highlight;
 * setOrders, updateOrder, removeOrder and updateSelection then change the shared orders list and
 * selection. Each of these paths runs through refreshOrderSummary, which rebuilds the label and
 * icons and then calls updateBackground. updateBackground sets hasActiveStatus, and the selected
 * foreground border is chosen from it, so the background must be worked out before the foreground.
 * onMeasure and onLayout place the two labels, found by id, and the three icon views added in
 * init.
 */
package com.ixtavex.ypos.terminal.order.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder
import com.ixtavex.ypos.terminal.common.text.TypefaceCache
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.exactly
import com.ixtavex.ypos.terminal.common.ui.getSpecSize
import com.ixtavex.ypos.terminal.common.ui.hide
import com.ixtavex.ypos.terminal.common.ui.isNullOrEmpty
import com.ixtavex.ypos.terminal.common.ui.layoutAt
import com.ixtavex.ypos.terminal.common.ui.setVisible
import com.ixtavex.ypos.terminal.common.ui.show
import com.ixtavex.ypos.terminal.common.ui.unspecified
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.common.views.ForegroundViewGroup
import com.ixtavex.ypos.terminal.core.models.FloorPlan
import com.ixtavex.ypos.terminal.core.models.FloorTable
import com.ixtavex.ypos.terminal.core.models.Order
import com.ixtavex.ypos.terminal.core.models.OrderStatus
import com.ixtavex.ypos.terminal.core.models.PaymentStatus
import com.ixtavex.ypos.terminal.order.activeorders.FloorTableContract
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

/**
 * The table reference is only assigned by bind, and updateOrder dereferences it with !!, so bind
 * must come before any order update.
 */
class FloorTableView(context: Context, attrs: AttributeSet?) : ForegroundViewGroup(context, attrs) {
    var table: FloorTable? = null
        private set
    private var isSquare: Boolean = false
    private var orders: MutableList<Order>? = null
    private var selectedOrder: Order? = null
    private var isSelected: Boolean = false
    private var selectedSquareDrawable: Drawable? = null
    private var selectedCircleDrawable: Drawable? = null
    /**
     * Starts as null so the first comparison with hasActiveStatus always differs and the drawable
     * cache is reset before first use.
     */
    private var selectedDrawableActive: Boolean? = null
    private var floorPlan: FloorPlan? = null
    private var isHighlighted: Boolean = false

    private val tableNumberLabel by lazy { findViewById<TextView>(R.id.table_number_label) }
    private val ordersLabel by lazy { findViewById<TextView>(R.id.orders_label) }

    /**
     * Written only by updateBackground; it stays true when there are no orders or only confirmed
     * or in-progress ones, and it picks the accent rather than the white selection border.
     */
    private var hasActiveStatus = true
    private val statusIcon: AppCompatImageView = AppCompatImageView(context)
    private val paymentIcon: AppCompatImageView = AppCompatImageView(context)
    private val cookHatIcon: AppCompatImageView = AppCompatImageView(context)
    /**
     * -1 matches no colour resource, so the first updateBackground call always applies a tint.
     */
    private var backgroundColorRes = -1

    companion object {
        /**
         * Sorts by order number, with orders that have no number treated as 9999 so they fall
         * after lower numbers.
         */
        private val orderComparator: Comparator<Order> = OrderNumberComparator
    }

    /**
     * The icons are created in code and added as children here, while the two labels are looked up
     * lazily by id.
     */
    init {
        statusIcon.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(statusIcon)

        paymentIcon.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(paymentIcon)

        cookHatIcon.scaleType = ImageView.ScaleType.CENTER_CROP
        cookHatIcon.setImageResource(R.drawable.ic_cookhat_16)
        addView(cookHatIcon)
    }

    /**
     * Clears orders and selectedOrder but not isSelected, so a rebound view can still show the
     * table-level selection border until updateSelection runs.
     */
    fun bind(table: FloorTable, floorPlan: FloorPlan, delegate: FloorTableContract) {
        // reset fields
        this.floorPlan = floorPlan
        this.table = table
        orders = null
        selectedOrder = null

        tableNumberLabel.text = table.nameSafe
        isSquare = table.tableType == FloorTable.FloorTableType.SQUARE
        if (!isSquare) {
            tableNumberLabel.setTextSize(18f)
            setBackgroundResource(R.drawable.circle_ypos_selector)
        }
        // The lambda reads the orders property when the click happens, so it passes the list as it
        // is at that moment, not as it was at bind time.
        setOnClickListener {
            delegate.onTableClicked(this, table.copyWith(floorPlan), orders)
        }
        // Highlighting is decided once per bind and takes precedence over every order-based colour
        // in updateBackground.
        isHighlighted = delegate.highlightedTableId == table.tableId
    }

    private fun updateBackground() {
        val colorRes: Int
        if (isHighlighted) {
            colorRes = R.color.floortable_highlighted_selector
        } else if (!isNullOrEmpty(orders)) {
            // Picks the status with the lowest ordinal as the most important, so the colour
            // follows that status alone, whatever the other orders are.
            var mostImportantStatus: OrderStatus? = null
            for (order in orders!!) {
                if (mostImportantStatus == null || mostImportantStatus.ordinal > order.status.ordinal) {
                    mostImportantStatus = order.status
                }
            }
            // Only the confirmed and in-progress branch sets this back to true; a highlighted
            // table skips this block and keeps the previous value.
            hasActiveStatus = false
            colorRes = when (mostImportantStatus) {
                OrderStatus.DRAFT,
                OrderStatus.NEW,
                OrderStatus.ON_HOLD,
                OrderStatus.CHANGED -> R.color.floortable_new_selector
                OrderStatus.CONFIRMED,
                OrderStatus.IN_PROGRESS -> {
                    hasActiveStatus = true
                    R.color.floortable_in_progress_selector
                }
                else -> R.color.floortable_done_selector
            }
        } else {
            hasActiveStatus = true
            colorRes = R.color.floortable_no_table_selector
        }

        // Reassigns the tint list only when the resource changes, so repeated refreshes with the
        // same status don't reload the colour state list.
        if (backgroundColorRes != colorRes) {
            backgroundColorRes = colorRes
            backgroundTintList = context.resources.getColorStateList(colorRes)
        }
    }

    /**
     * The list is stored by reference, so the in-place sort, updateOrder and removeOrder all
     * change the caller's list object.
     */
    fun setOrders(orders: MutableList<Order>?) {
        this.orders = orders
        refreshOrderSummary()
    }

    @SuppressLint("StringFormatMatches")
    private fun refreshOrderSummary() {
        if (!Utilities.isEmptyCollection(orders)) {
            // Sorting in place keeps the order numbers in the label ascending and gives a stable
            // iteration order for the status scan.
            Collections.sort(orders!!, orderComparator)
            val builder = SpannableTextBuilder()
            val selectedOrder = selectedOrder
            // The selected order's number goes on its own first line, and the remaining numbers
            // follow in a light typeface at 70% size.
            if (selectedOrder != null) {
                Formatter.appendOrderNumber(builder, selectedOrder, true)
                    .appendText("\n")
                    .pushSpan(TypefaceCache.getTypefaceSpan(context, "sans-serif-light", Typeface.NORMAL, R.color.text_black))
                    .pushSpan(RelativeSizeSpan(0.7f))
            }

            // Marks where the list of other orders starts, so a comma is added before every number
            // except the first one after the selected line. For orders 3, 5 and 7 with 5 selected,
            // 5 comes first, then 3 and 7 separated by a comma.
            val prefixLength = builder.length()

            var status: OrderStatus? = null
            var paymentStatus: PaymentStatus? = null
            var allKitchen = true
            for (order in orders!!) {
                if (order !== selectedOrder) {
                    if (builder.length() != prefixLength) {
                        builder.appendText(", ")
                    }
                    Formatter.appendOrderNumber(builder, order, true)
                }

                if (status == null || status.ordinal > order.status.ordinal) {
                    status = order.status
                }

                if (paymentStatus == null || paymentStatus.ordinal > order.paymentStatus.ordinal) {
                    paymentStatus = order.paymentStatus
                }

                // Turns false as soon as any order has no items or has items not yet sent to the
                // kitchen, so the cook hat needs every order to be fully sent.
                allKitchen = allKitchen && order.sentToKitchenOrderItems == order.totalOrderItems && order.totalOrderItems > 0
            }

            ordersLabel.text = builder.build()
            ordersLabel.visibility = View.VISIBLE

            // The list is non-empty here, so the loop has set both status and paymentStatus and
            // the !! cannot fail.
            statusIcon.setImageResource(status!!.icon24Res)
            statusIcon.show()

            paymentIcon.setImageResource(paymentStatus!!.iconResId)
            paymentIcon.show()

            cookHatIcon.setVisible(allKitchen)

        } else {
            ordersLabel.visibility = View.GONE
            statusIcon.hide()
            paymentIcon.hide()
            cookHatIcon.hide()
        }
        updateBackground()
    }

    /**
     * The order is searched for only among this table's orders, so an id belonging to another
     * table gives no selected order. The table itself counts as selected when its id matches
     * tableId.
     */
    fun updateSelection(orderId: String?, tableId: String?) {
        var order: Order? = null
        if (!Utilities.isEmptyCollection(orders)) {
            if (orderId != null) {
                for (candidate in orders!!) {
                    if (Utilities.equalsSafe(candidate.orderId, orderId)) {
                        order = candidate
                        break
                    }
                }
            }
        }
        setSelection(order, table != null && table!!.tableId == tableId)
    }

    private fun setSelection(order: Order?, isSelected: Boolean) {
        // Compares the order by identity, so passing a replaced Order instance with the same id
        // still triggers a refresh.
        if (this.selectedOrder === order && this.isSelected == isSelected) {
            return
        }
        this.selectedOrder = order
        this.isSelected = isSelected
        refreshOrderSummary()

        updateForeground()
    }

    private fun updateForeground() {
        if (selectedOrder != null || isSelected) {
            foreground = getSelectedForegroundSquare()
        } else {
            foreground = null
        }
    }

    private fun getSelectedForegroundSquare(): Drawable {
        // The cached drawables depend on hasActiveStatus, so both are dropped whenever that value
        // changes and are rebuilt lazily for the current shape.
        if (selectedDrawableActive != hasActiveStatus) {
            selectedSquareDrawable = null
            selectedCircleDrawable = null
            selectedDrawableActive = hasActiveStatus
        }
        return if (isSquare) {
            if (selectedSquareDrawable == null) {
                // Built once per hasActiveStatus value and reused until that value changes.
                selectedSquareDrawable = resources.getDrawable(if (!hasActiveStatus) R.drawable.white_border_4 else R.drawable.accent_border_4_explicit)
            }
            selectedSquareDrawable!!
        } else {
            if (selectedCircleDrawable == null) {
                selectedCircleDrawable = resources.getDrawable(if (!hasActiveStatus) R.drawable.white_circle_border_4 else R.drawable.accent_circle_border_4)
            }
            selectedCircleDrawable!!
        }
    }

    fun removeOrder(order: Order): Boolean {
        var removed = false
        if (!Utilities.isEmptyCollection(orders)) {
            // remove uses Order equality, while the selection below is cleared by matching
            // orderId.
            removed = orders!!.remove(order)
        }

        if (removed) {
            if (selectedOrder != null) {
                if (selectedOrder!!.orderId == order.orderId) {
                    selectedOrder = null
                }
            }
            refreshOrderSummary()
            updateBackground()
            updateForeground()
        }

        return removed
    }

    fun updateOrder(order: Order, selectedOrderId: String?) {
        // An order whose table is missing or differs from this one is removed from this view
        // instead, which handles an order that moved to another table.
        if (order.table != null && order.table.tableId != null && order.table.tableId == table!!.tableId) {
            if (orders == null) {
                orders = ArrayList(1)
            }
            val list = orders!!
            var found = false
            // Replaces an existing entry with the same orderId in place and appends only when none
            // is found, so duplicates by id are not added.
            for (i in list.indices) {
                if (list[i].orderId == order.orderId) {
                    list[i] = order
                    found = true
                    break
                }
            }
            if (!found) {
                list.add(order)
            }

            // Points the selection at the new instance so later identity checks in setSelection
            // match the stored order.
            if (selectedOrder != null) {
                if (Utilities.equalsSafe(order.orderId, selectedOrder!!.orderId)) {
                    selectedOrder = order
                }
            }

            if (selectedOrder == null) {
                // With nothing selected yet, an update to the order whose id is selected selects
                // it and keeps the current table-level flag.
                if (order.orderId == selectedOrderId) {
                    setSelection(order, isSelected)
                } else {
                    refreshOrderSummary()
                }
            } else {
                refreshOrderSummary()
            }
            updateBackground()
            updateForeground()
        } else {
            removeOrder(order)
        }
    }

    /**
     * Only visibility and clickability change here. A later refreshOrderSummary sets the orders
     * label visibility again from the order list.
     */
    fun setIsPreview(isPreview: Boolean) {
        if (isPreview) {
            tableNumberLabel.visibility = View.GONE
            ordersLabel.visibility = View.GONE
            isClickable = false
        } else {
            isClickable = true
            tableNumberLabel.visibility = View.VISIBLE
            ordersLabel.visibility = View.VISIBLE
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val indicatorSize = dpToPx(24)
        // Uses the spec sizes as exact sizes whatever the spec mode. The orders label gets the
        // width minus the 24dp indicator column and a 4dp gap, so a 120dp wide table gives a 92dp
        // label.
        ordersLabel.measure(exactly(getSpecSize(widthMeasureSpec) - indicatorSize - dpToPx(4)), exactly(getSpecSize(heightMeasureSpec)))
        tableNumberLabel.measure(unspecified(0), unspecified(0))
        statusIcon.measure(exactly(indicatorSize), exactly(indicatorSize))
        paymentIcon.measure(exactly(indicatorSize), exactly(indicatorSize))
        cookHatIcon.measure(exactly(dpToPx(16)), exactly(dpToPx(16)))
        setMeasuredDimension(getSpecSize(widthMeasureSpec), getSpecSize(heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isSquare) {
            tableNumberLabel.layoutAt(8, 3)
        } else {
            tableNumberLabel.layoutAt(measuredWidth / 2 - tableNumberLabel.measuredWidth / 2, 3)
        }
        ordersLabel.layoutAt(0, 0)

        val indicatorSpacing = dpToPx(8)

        if (isSquare) {
            statusIcon.layoutAt(measuredWidth - statusIcon.measuredWidth - indicatorSpacing, indicatorSpacing + 0)
            paymentIcon.layoutAt(measuredWidth - paymentIcon.measuredWidth - indicatorSpacing, measuredHeight - paymentIcon.measuredHeight - indicatorSpacing)
        } else {
            // Round tables stack the status icon above the vertical centre and the payment icon
            // below it, with an 8dp gap. paymentIcon's height stands in for the status icon's, and
            // both are measured at 24dp.
            statusIcon.layoutAt(measuredWidth - statusIcon.measuredWidth - indicatorSpacing, measuredHeight / 2 - indicatorSpacing / 2 - paymentIcon.measuredHeight)
            paymentIcon.layoutAt(measuredWidth - paymentIcon.measuredWidth - indicatorSpacing, measuredHeight / 2 + indicatorSpacing / 2)
        }
        // The cook hat is centred horizontally and sits 4dp above the bottom edge for both shapes.
        cookHatIcon.layoutAt(measuredWidth / 2 - cookHatIcon.measuredWidth / 2, measuredHeight - cookHatIcon.measuredHeight - dpToPx(4))
    }

    private object OrderNumberComparator : Comparator<Order> {
        override fun compare(o1: Order, o2: Order): Int {
            // Missing numbers become 9999 before comparison, so two unnumbered orders compare as
            // equal.
            val firstNum = Utilities.ifNull(o1.number, 9999)
            val secondNum = Utilities.ifNull(o2.number, 9999)
            return firstNum.compareTo(secondNum)
        }
    }
}
