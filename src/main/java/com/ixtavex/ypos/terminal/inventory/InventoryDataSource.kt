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
    val observableUpdates: Observable<Any>
    /**
     * Nullable members may be null at any time, so callers must check them before use.
     * positionCount and catalog are never null.
     */
    val actNumber: String?
    val actCreationInfo: InventoryActCreationInfo?
    val itemCreationInfo: InventoryItemCreationInfo?
    val actInfo: InventoryActInfo?
    val act: InventoryAct?
    val actType: InventoryActType?
    val positionCount: Int
    val catalog: InventoryCatalog

    val readOnly: Boolean

    val submitting: Boolean
    val loading: Boolean
    val error: Throwable?
    val hasPendingChanges: Boolean
    val actOpen: Boolean

    fun itemParams(price: BigDecimal, uuid: String): Single<InventoryItemParams>
    fun submit(info: InventoryActInfo): Single<Any>


    fun removeItem(uid: String): Single<Any>


    fun loadCategories(loadItems: Boolean): Single<List<InventoryCatalogItemsCategory>>

    /**
     * Unlike loadCategories, this returns nothing and reports through callbac, so there is nothing
     * to subscribe to or cancel.
     */
    fun catalog(fromCache: Boolean, callbac: Action0)
    fun updateAct(actInfo: InventoryActInfo)
    fun removePosition(pos: InventoryActPositionInfo)
    /**
     * Returns nothing, so a caller cannot wait on completion through this call.
     */
    fun createPositionAsync(actInfo: InventoryActPositionInfo, amountState: AddItemDialog.AmountState)
    fun createPosition(actInfo: InventoryActPositionInfo)
    fun commit()
    fun createItem(actInfo: InventoryCatalogItem, amountState: AddItemDialog.AmountState)
    fun updatePosition(item: InventoryCatalogItem, info: InventoryActPositionInfo)
    fun refresh()
    fun clearPos()
    fun setActions(items: List<InventoryCatalogItem>)
    fun setEnabled(item: InventoryCatalogItem, state: Boolean)
    fun removeCategory(category: InventoryCatalogItemsCategory)
    /**
     * Both actions and filter yield labeled item lists, the type taken by
     * InventoryView.updateItems(LabeledValue).
     */
    fun actions(text: String): Observable<LabeledValue<List<InventoryCatalogItem>>>

    fun dismiss()

    fun reset()
    fun filter(query: String): Observable<LabeledValue<List<InventoryCatalogItem>>>
    val selectedCategory: InventoryCatalogItemsCategory?

    fun hasCategory(category: InventoryCatalogItemsCategory) : Boolean


}
