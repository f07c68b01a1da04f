/*
 * Data holder for a transfer act's id, number, creation and execution times, from and to
 * locations, and positions.
 */
package com.ixtavex.ypos.terminal.core.models

import org.joda.time.DateTime

class InventoryActTransferInfo {

    @JvmField
    var actId: String? = null
    @JvmField
    var created: DateTime? = null

    /**
     * Defaults to 0 when no value is set.
     */
    @JvmField
    var actNumber: Long = 0
    @JvmField
    var executed: DateTime? = null

    @JvmField
    var inventoryFromLocationId: String? = null
    @JvmField
    var inventoryToLocationId: String? = null

    @JvmField
    var positions: List<InventoryActTransferPositionInfo>? = null
}
