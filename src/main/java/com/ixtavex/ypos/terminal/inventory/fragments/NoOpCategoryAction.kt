/*
 * Stateless callback used by InventoryActFragment.showCatalog for clicks on single categories in
 * the list dialog. Every call returns without effect.
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItemsCategory
import rx.functions.Action1

/**
 * Ignores the clicked category.
 */
object NoOpCategoryAction : Action1<InventoryCatalogItemsCategory> {
    private fun ignoreCategory(category: InventoryCatalogItemsCategory?) {}
    override fun call(category: InventoryCatalogItemsCategory?) {
        ignoreCategory(category)
    }
}
