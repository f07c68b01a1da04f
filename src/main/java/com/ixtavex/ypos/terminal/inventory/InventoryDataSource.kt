package com.ixtavex.ypos.terminal.inventory

import com.ixtavex.ypos.terminal.common.misc.LabeledValue
import com.ixtavex.ypos.terminal.core.models.InventoryAct
import com.ixtavex.ypos.terminal.core.models.InventoryActCreationInfo
import com.ixtavex.ypos.terminal.core.models.InventoryActInfo
import com.ixtavex.ypos.terminal.core.models.InventoryActPositionInfo
import com.ixtavex.ypos.terminal.core.models.InventoryActType
import com.ixtavex.ypos.terminal.core.models.InventoryCatalog
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItem
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItemsCategory
import com.ixtavex.ypos.terminal.core.models.InventoryItemCreationInfo
import com.ixtavex.ypos.terminal.core.models.InventoryItemParams
import java.math.BigDecimal
import rx.functions.Action0
import rx.Observable
import rx.Single

/**
 * Several queries return rx types, so their results arrive only when a caller subscribes.
 */
interface InventoryDataSource {
    fun observeUpdates(): Observable<Any>
    /**
     * Nullable members may be null at any time, so callers must check them before use.
     * catalog is never null.
     */
    fun getActNumber(): String?
    val actCreationInfo: InventoryActCreationInfo?
    fun getItemCreationInfo(): InventoryItemCreationInfo?
    val actInfo: InventoryActInfo?
    val act: InventoryAct?
    val actType: InventoryActType?
    val catalog: InventoryCatalog

    val isReadOnly: Boolean

    val isSubmitting: Boolean
    val isLoading: Boolean
    val lastError: Throwable?
    /** The act view's UiStateController state: 0 content, 1 error, 2 loading. */
    val uiState: Int
    fun hasPendingChanges(): Boolean
    /** True once the act is applied: its positions can no longer change. */
    val isActOpen: Boolean

    fun fetchItemParams(qty: BigDecimal?, inventoryItemId: String?): Single<InventoryItemParams>

    fun removeItem(code: String): Single<Any>

    fun loadCategories(loadItems: Boolean): Single<List<InventoryCatalogItemsCategory>>

    /**
     * Saves the act, and applies it when apply is set; onSaved (may be null) runs after a save.
     */
    fun loadCatalog(apply: Boolean, onSaved: Action0?)
    fun updateAct(actInfo: InventoryActInfo)
    fun removePosition(pos: InventoryActPositionInfo)
    fun addPositionAsync(position: InventoryActPositionInfo, amountState: AddItemDialog.AmountState)
    fun addPosition(position: InventoryActPositionInfo)
    fun commit()
    fun addItemAsync(item: InventoryCatalogItem, amountState: AddItemDialog.AmountState)
    fun addItemToPosition(item: InventoryCatalogItem, position: InventoryActPositionInfo)
    fun clearSelection()
    fun setCatalogItems(items: List<InventoryCatalogItem>)
    fun setItemEnabled(item: InventoryCatalogItem, single: Boolean)
    /** Shows the category's items; the name is the callers'. */
    fun removeCategory(category: InventoryCatalogItemsCategory)
    /**
     * Both findItems and searchItems yield labeled item lists, the type taken by
     * InventoryView.updateItems(LabeledValue).
     */
    fun findItems(text: String?): Observable<LabeledValue<List<InventoryCatalogItem>>>

    fun dismiss()

    fun reset()
    fun searchItems(query: String): Observable<LabeledValue<List<InventoryCatalogItem>>>
    val selectedCategory: InventoryCatalogItemsCategory?

    fun hasCategory(category: InventoryCatalogItemsCategory) : Boolean


}
