/*
 * Holds the same totals as SalesByEmployee, field for field, keyed by employee name, but as a
 * separate type, so a change to one class is not carried over to the other.
 */
package com.ixtavex.ypos.terminal.core.models

import java.math.BigDecimal

class SalesByOrderCreator {
    @JvmField var employeeName: String? = null
    @JvmField var autoDiscounts: BigDecimal? = null
    @JvmField var averageOrder: BigDecimal? = null
    @JvmField var card: BigDecimal? = null
    @JvmField var cash: BigDecimal? = null
    @JvmField var custom: BigDecimal? = null
    @JvmField var giftCard: BigDecimal? = null
    @JvmField var grossSales: BigDecimal? = null
    @JvmField var manualDiscounts: BigDecimal? = null
    @JvmField var mobile: BigDecimal? = null
    @JvmField var netSales: BigDecimal? = null
    /**
     * The order count is a BigDecimal here too.
     */
    @JvmField var ordersQty: BigDecimal? = null
    @JvmField var pointsSpent: BigDecimal? = null
    @JvmField var refund: BigDecimal? = null
    @JvmField var serviceFee: BigDecimal? = null
    @JvmField var surcharge: BigDecimal? = null
    @JvmField var taxExempt: BigDecimal? = null
    @JvmField var taxes: BigDecimal? = null
    @JvmField var tips: BigDecimal? = null
    @JvmField var totalSales: BigDecimal? = null
}
