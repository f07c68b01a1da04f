/*
 * Plain data holder pairing an inventory item id with a price.
 */
package com.ixtavex.ypos.terminal.core.models

import java.math.BigDecimal

class InventoryItemParams {

    @JvmField
    var inventoryItemId: String? = null

    @JvmField
    var price: BigDecimal? = null
}
