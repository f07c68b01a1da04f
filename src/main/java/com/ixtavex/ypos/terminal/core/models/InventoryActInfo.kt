/*
 * Holds a summary of an inventory act: ids, times, number, locations and positions. fromAct copies
 * only the creation time and starts with an empty position list. fromTransferInfo maps a
 * transfer's from and to locations to inventoryLocationId and inventoryNewLocationId, and wraps
 * each position in InventoryActPositionInfo.
 */
package com.ixtavex.ypos.terminal.core.models

import org.joda.time.DateTime

class InventoryActInfo {

    @JvmField
    var actId: String? = null
    @JvmField
    var created: DateTime? = null
    @JvmField
    var executed: DateTime? = null
    @JvmField
    var actNumber: Long = 0
    @JvmField
    var wayBillNumber: String? = null

    @JvmField
    var positions: List<InventoryActPositionInfo>? = null

    @JvmField
    var inventoryLocationId: String? = null
    @JvmField
    var inventoryNewLocationId: String? = null
    @JvmField
    var inventoryVendorId: String? = null
    @JvmField
    var inventoryWriteOffReasonId: String? = null

    companion object {
        fun fromAct(act: InventoryAct) = InventoryActInfo().apply {
            created = act.created
            positions = ArrayList()
        }

        fun fromTransferInfo(abstrAct: InventoryActTransferInfo?) = InventoryActInfo().apply {
            created = abstrAct?.created
            actId = abstrAct?.actId
            actNumber = abstrAct?.actNumber ?: -1L
            executed = abstrAct?.executed
            inventoryLocationId = abstrAct?.inventoryFromLocationId
            inventoryNewLocationId = abstrAct?.inventoryToLocationId
            // Requires a non-null argument with non-null positions; otherwise this throws
            // NullPointerException.
            positions = abstrAct!!.positions!!.map { pos ->
                InventoryActPositionInfo(pos)
            }
        }
    }
}
