/*
 * Holds a write-off act's id, number, reason, location, positions and timestamps. numberSafe shows
 * "?" when actNumber is zero or negative: 0 gives "?" and 15 gives "15". createNew builds an
 * InventoryAct, not this class, with a random UUID id, the current Clock time and the given type.
 */
package com.ixtavex.ypos.terminal.core.models

import com.ixtavex.ypos.terminal.common.util.Clock
import java.util.UUID
import org.joda.time.DateTime

class InventoryWriteOffActInfoResponse {

    @JvmField
    var actId: String? = null
    @JvmField
    var created: DateTime? = null
    @JvmField
    var actNumber: Long = 0
    @JvmField
    var inventoryWriteOffReasonId: String? = null

    @JvmField
    var inventoryLocationId: String? = null

    @JvmField
    var positions: List<InventoryCatalogItem>? = null

    @JvmField
    var executed: DateTime? = null

    val numberSafe: String
        get() = if (actNumber <= 0) "?" else actNumber.toString()

    companion object {
        fun createNew(type: InventoryActType) = InventoryAct().apply {
            actId = UUID.randomUUID().toString()
            created = Clock.now()
            this.type = type
        }
    }
}
