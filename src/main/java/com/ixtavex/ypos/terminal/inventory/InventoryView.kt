package com.ixtavex.ypos.terminal.inventory

import com.ixtavex.ypos.terminal.common.misc.LabeledValue
import com.ixtavex.ypos.terminal.common.util.ObserversManagerHolder
import com.ixtavex.ypos.terminal.core.helpers.Subscribable
import com.ixtavex.ypos.terminal.core.models.InventoryActPositionInfo
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItem
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItemsCategory
import rx.Single

interface InventoryView : ObserversManagerHolder, Subscribable {
    fun updateCategory(category: InventoryCatalogItemsCategory)
    fun showError(error: Throwable)
    fun showEmpty()
    /**
     * Kotlin forbids overrides from redeclaring these defaults. A bare call always means no item,
     * no position and single = false.
     */
    fun showItemAmounts(item: InventoryCatalogItem? = null, position: InventoryActPositionInfo? = null, single: Boolean = false)
    fun filter(query: String): Single<InventoryCatalogItem>
    fun updateItems(items: List<InventoryCatalogItem>)
    fun hideProgress()
    fun updateItems(items: LabeledValue<List<InventoryCatalogItem>>)
    val itemUuids: Set<String>
    fun selectPos(index: Int)
}
