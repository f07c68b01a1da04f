/*
 * Holds one time slot of sales: its start and end, order count and amount, all nullable.
 */
package com.ixtavex.ypos.terminal.core.models

import org.joda.time.DateTime
import java.math.BigDecimal

class SalesByHours {
    @JvmField var dateStart: DateTime? = null
    @JvmField var dateEnd: DateTime? = null
    @JvmField var orders: Int? = null
    @JvmField var amount: BigDecimal? = null
}
