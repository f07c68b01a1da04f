/*
 * Data holder for write-off parameters: the location, the act creation time, the item id and the
 * quantity to write off.
 */
package com.ixtavex.ypos.terminal.core.models

import java.math.BigDecimal
import org.joda.time.DateTime

class InventoryItemWriteOffParams {

    @JvmField
    var locationId: String? = null

    @JvmField
    var actCreated: DateTime? = null

    @JvmField
    var inventoryItemId: String? = null

    @JvmField
    var writeOffQuantity: BigDecimal? = null
}
