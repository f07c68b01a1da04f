/*
 * Collects the figures shown for an order on the customer screen, reading each from the optional
 * calculator. The getters query the calculator on every access, so the values follow its current
 * state. With no calculator, or a null value from it, calculatedTotal falls back to the order's
 * calculatedSum and the amounts and counts fall back to zero. tip, deposit and paymentsByMethod
 * stay null in that case.
 */
package com.ixtavex.ypos.terminal.customerscreen

import com.ixtavex.ypos.terminal.core.models.Order
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController
import com.ixtavex.ypos.terminal.store.OrderMakerContract

import java.math.BigDecimal

class OrderSummary(val order: Order, val receipt: RestaurantOrderReceipt,
                   private val storeSettings: OrderMakerContract?,
                   private val calculator: OrderScreenController?) {

    val calculatedTotal: BigDecimal
        get() = calculator?.amountPaid ?: order.calculatedSum

    val adjustment: BigDecimal
        get() = calculator?.gratuityAmount ?: BigDecimal.ZERO

    val quantityCount: Int
        get() = calculator?.seatCount ?: 0

    val itemCount: Int
        get() = calculator?.courseCount ?: 0

    val tip: BigDecimal?
        get() = calculator?.netTotal

    val deposit: BigDecimal?
        get() = calculator?.grossTotal

    val paymentsByMethod: Map<String, BigDecimal?>?
        get() = calculator?.tenderTotals

    val balanceDue: BigDecimal
        get() = calculator?.tipTotal ?: BigDecimal.ZERO

}
