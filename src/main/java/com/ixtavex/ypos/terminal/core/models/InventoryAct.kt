package com.ixtavex.ypos.terminal.core.models

import org.joda.time.DateTime
import java.math.BigDecimal

/**
 * One inventory act as the act list shows it (GetPagedActs): its type, number, dates, vendor,
 * the employees who created and applied it, and its amount.
 */
class InventoryAct {
    var actId: String? = null
    var type: InventoryActType? = null
    var actNumber: Long = 0
    var created: DateTime? = null
    var executed: DateTime? = null
    var vendorName: String? = null
    var createdBy: Employee? = null
    var executedBy: Employee? = null
    var amount: BigDecimal? = null

    /** The number as shown, "#12"; an act not saved yet has none. */
    val numberSafe: String
        get() = if (actNumber > 0) "#$actNumber" else ""
}
