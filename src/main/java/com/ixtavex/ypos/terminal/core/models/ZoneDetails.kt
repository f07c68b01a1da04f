/*
 * Holds one delivery zone's figures: name, order count and amount, rate and amount pairs for
 * order-based, fixed and zone-based charges, and a total, all nullable.
 */
package com.ixtavex.ypos.terminal.core.models

import java.math.BigDecimal

class ZoneDetails {
    @JvmField var zoneName: String? = null
    @JvmField var orders: Int? = null
    @JvmField var amountOfOrders: BigDecimal? = null
    @JvmField var rateOfOrder: BigDecimal? = null
    @JvmField var amountForRateOfOrder: BigDecimal? = null
    @JvmField var amountForFixed: BigDecimal? = null
    @JvmField var rateOfFixed: BigDecimal? = null
    @JvmField var rateOfDeliveryZone: BigDecimal? = null
    @JvmField var amountForRateOfDeliveryZone: BigDecimal? = null
    @JvmField var totalAmount: BigDecimal? = null
}
