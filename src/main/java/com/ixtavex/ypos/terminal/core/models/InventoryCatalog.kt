/*
 * Receives catalog categories and items as flat lists and links them: setupModels puts each item
 * into the category whose id matches.
 */
package com.ixtavex.ypos.terminal.core.models

import com.ixtavex.ypos.terminal.common.util.AppLogger

class InventoryCatalog {
    @JvmField
    var categories: List<InventoryCatalogItemsCategory>? = null
    @JvmField
    var items: List<InventoryCatalogItem>? = null

    /**
     * Replaces null lists with empty ones. A category with a null id throws, and for a repeated id
     * the last category wins. Items without a matching category are only logged. Items are
     * appended without clearing, so a second call adds duplicates.
     */
    fun setupModels(): List<InventoryCatalogItemsCategory>? {
        categories = categories ?: ArrayList(0)
        items = items ?: ArrayList(0)

        //easy way to find category for item
        val categoriesMap = categories!!.map { it.inventoryCategoryId!! to it }.toMap()

        items!!.forEach {
            val category = categoriesMap[it.inventoryCategoryId]
            if (category == null) {
                AppLogger.logError("Inventory Catalog: Not found category ${it.inventoryCategoryId} for item ${it.inventoryItemId}")
            } else {
                if (category.items == null) category.items = ArrayList(1)
                category.items!!.add(it)
            }
        }

        return categories
    }
}
