/*
 * Plain data holder for a transfer act: its id, creation time, source and destination locations,
 * and positions.
 */
package com.ixtavex.ypos.terminal.core.models

import org.joda.time.DateTime

class InventoryActTransfer {

    @JvmField
    var actId: String? = null
    @JvmField
    var created: DateTime? = null

    @JvmField
    var fromLocationId: String? = null

    @JvmField
    var toLocationId: String? = null

    @JvmField
    var positions: List<InventoryActTransferPositionInfo>? = null
}
