/*
 * Declares the inventory screen's display contract: categories, item lists, errors, empty state,
 * progress and per-item amounts, plus barcode lookup, on top of observer management and
 * subscription.
 */
package com.ixtavex.ypos.terminal.inventory

import com.ixtavex.ypos.terminal.common.misc.LabeledValue
import com.ixtavex.ypos.terminal.common.util.ObserversManagerHolder
import com.ixtavex.ypos.terminal.core.helpers.Subscribable
import com.ixtavex.ypos.terminal.core.models.InventoryActPositionInfo
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItem
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItemsCategory
import rx.Single

interface InventoryView : ObserversManagerHolder, Subscribable {
    fun showCategory(cat: InventoryCatalogItemsCategory)
    fun showError(error: Throwable)
    fun showEmpty()
    /**
     * All three arguments default here, so showItemAmounts() may be called bare; implementations
     * inherit these defaults and cannot redeclare them.
     */
    fun showItemAmounts(item: InventoryCatalogItem? = null, position: InventoryActPositionInfo? = null, single: Boolean = false)
    fun findItem(barcode: String?): Single<InventoryCatalogItem>
    fun showItemList(items: List<InventoryCatalogItem>)
    fun hideProgress()
    /**
     * Takes the same labeled list type that InventoryDataSource.findItems and searchItems emit.
     */
    fun showItems(searchResult: LabeledValue<List<InventoryCatalogItem>>)
    fun getItemIds(): Set<String>
    fun setSelectedPosition(messageId: Int)
}
