/*
 * Catalog category whose items list InventoryCatalog.setupModels fills. nameSafe returns
 * "Nameless" when Utilities.isEmptyText judges the name empty.
 */
package com.ixtavex.ypos.terminal.core.models

import com.ixtavex.ypos.terminal.common.util.Utilities

class InventoryCatalogItemsCategory {

    @JvmField
    var inventoryCategoryId: String? = null
    @JvmField
    var name: String? = null

    val nameSafe: String
        get() = if (Utilities.isEmptyText(name)) "Nameless" else name!!

    @JvmField
    var items: MutableList<InventoryCatalogItem>? = null

}
