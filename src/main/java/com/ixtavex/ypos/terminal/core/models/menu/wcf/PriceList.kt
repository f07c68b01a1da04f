/*
 * Holds a price list id and its nullable list of item entries as mutable JVM fields.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf

class PriceList {
    @JvmField var priceListId: String? = null
    @JvmField var priceListItems: List<PriceListItemCache>? = null
}
