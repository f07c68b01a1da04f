package com.ixtavex.ypos.terminal.core.models

import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import java.math.BigDecimal

/**
 * One inventory act as the act list shows it (GetPagedActs): its type, number, dates, vendor,
 * the employees who created and applied it, and its amount.
 */
class InventoryAct {
    @JvmField var actId: String? = null
    @SerializedName("ActType") @JvmField var type: InventoryActType? = null
    @JvmField var actNumber: Long = 0
    @JvmField var created: DateTime? = null
    @JvmField var executed: DateTime? = null
    @JvmField var vendorName: String? = null
    @JvmField var createdBy: Employee? = null
    @JvmField var executedBy: Employee? = null
    @JvmField var amount: BigDecimal? = null

    /** The number as shown, "#12"; an act not saved yet has none. */
    val numberSafe: String
        get() = if (actNumber > 0) "#$actNumber" else ""
}
