package com.ixtavex.ypos.terminal.inventory

import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.misc.LabeledValue
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.Clock
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.core.inventory.InventoryRepository
import com.ixtavex.ypos.terminal.core.models.ApplyActInfo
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
import com.ixtavex.ypos.terminal.core.models.InventoryItemWriteOffParams
import java.math.BigDecimal
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.subjects.PublishSubject

/**
 * The inventory act editor's logic: loads the act (or starts a new one of typeForNewAct), its
 * creation choices and the location's catalog, keeps the act's positions, and saves and applies
 * the act through the session's inventory service. Changes are posted to NotificationCenter with
 * this presenter as the first argument.
 */
class ActPresenter(act: InventoryAct?, typeForNewAct: InventoryActType?, private val view: InventoryView) : InventoryDataSource {

    /** A new act gets its id here, so that each save updates the one act and the apply names it. */
    private val isNew = act == null
    override val act: InventoryAct = act ?: InventoryAct().apply {
        type = typeForNewAct
        created = Clock.now()
        actId = java.util.UUID.randomUUID().toString()
    }
    override var actInfo: InventoryActInfo? = null
        private set
    override var actCreationInfo: InventoryActCreationInfo? = null
        private set
    private var itemCreationInfo: InventoryItemCreationInfo? = null
    override var catalog: InventoryCatalog = InventoryCatalog()
        private set
    override var isSubmitting = false
        private set
    override var isLoading = false
        private set
    override var lastError: Throwable? = null
        private set
    override var selectedCategory: InventoryCatalogItemsCategory? = null
        private set
    private var pendingChanges = false
    private val updates = PublishSubject.create<Any>()

    private val repository: InventoryRepository get() = PosAccount.getSession().serviceModule

    init {
        load()
    }

    override val actType: InventoryActType? get() = act.type

    override val isActOpen: Boolean get() = act.executed != null

    override val isReadOnly: Boolean get() = isActOpen || isSubmitting

    override val uiState: Int get() = if (isLoading) 2 else if (lastError != null) 1 else 0

    /** The audit search's text (the interface's name: its callers search again with it when the categories change). */
    private var searchText: String? = null

    override fun getActNumber(): String? = searchText

    override fun getItemCreationInfo(): InventoryItemCreationInfo? = itemCreationInfo

    override fun hasPendingChanges() = pendingChanges

    override fun observeUpdates(): Observable<Any> = updates.asObservable()

    private fun post(id: Int, vararg args: Any?) {
        NotificationCenter.getInstance().postNotificationName(id, this, *args)
    }

    /** Loads the act's info (a new act gets an empty one and opens the act info form), the creation choices and the catalog. */
    private fun load() {
        isLoading = true
        lastError = null
        post(NotificationCenter.actLoadingStarted)
        val existing = !isNew
        val info: Single<InventoryActInfo> = when {
            !existing -> Single.just(InventoryActInfo.fromAct(act).apply { actId = act.actId })
            act.type == InventoryActType.Transfer -> repository.fetchTransferInfo(act)
            else -> repository.fetchActInfo(act)
        }
        val creation = ApiCallback.observe { repository.service.fetchActCreationInfo() }.map { it.value }
        val items = ApiCallback.observe { repository.service.fetchItemCreationInfo() }.map { it.value }
        view.addSub(Single.zip(info, creation, items) { i, c, ic -> Triple(i, c, ic) }
            .flatMap { loaded -> repository.fetchCatalog(loaded.first.inventoryLocationId).map { loaded to it } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (loaded, catalog) ->
                actInfo = loaded.first
                actCreationInfo = loaded.second
                itemCreationInfo = loaded.third
                this.catalog = catalog
                isLoading = false
                post(NotificationCenter.actLoadingFinished)
                post(NotificationCenter.inventoryPresenterReady)
                post(NotificationCenter.inventoryActChanged)
                post(NotificationCenter.actUpdated)
                if (!existing) view.hideProgress()
            }, { error ->
                isLoading = false
                lastError = error
                post(NotificationCenter.actLoadingFailed, error)
                view.showError(error)
            }))
    }

    override fun dismiss() = load()

    override fun reset() {
        selectedCategory = null
        load()
    }

    override fun loadCategories(loadItems: Boolean): Single<List<InventoryCatalogItemsCategory>> =
        repository.fetchCatalogCategories(actInfo?.inventoryLocationId)

    /** A write-off takes the item's cost at the act's location; other acts keep the given price. */
    override fun fetchItemParams(qty: BigDecimal?, inventoryItemId: String?): Single<InventoryItemParams> {
        if (act.type != InventoryActType.WriteOff) {
            return Single.just(InventoryItemParams().apply {
                this.inventoryItemId = inventoryItemId
                price = catalog.items?.firstOrNull { it.inventoryItemId == inventoryItemId }?.basePrice ?: BigDecimal.ZERO
            })
        }
        val params = InventoryItemWriteOffParams().apply {
            locationId = actInfo?.inventoryLocationId
            actCreated = act.created
            this.inventoryItemId = inventoryItemId
            writeOffQuantity = qty
        }
        return ApiCallback.observe { repository.service.getWriteOffItemPrice(params) }.map { it.value }
    }

    // ---- positions ----

    private fun positions(): MutableList<InventoryActPositionInfo> {
        val info = actInfo ?: InventoryActInfo.fromAct(act).also { actInfo = it }
        val list = info.positions?.toMutableList() ?: mutableListOf()
        info.positions = list
        return list
    }

    private fun changed() {
        pendingChanges = true
        act.amount = positions().sumOf { it.totalPrice }
        updates.onNext(this)
        post(NotificationCenter.inventoryActChanged)
        post(NotificationCenter.actUpdated)
    }

    /** Adds the position, or replaces the one of the same item and lot. */
    override fun addPosition(position: InventoryActPositionInfo) {
        if (isReadOnly) {
            view.setSelectedPosition(com.ixtavex.ypos.terminal.R.string.cannot_modify)
            return
        }
        val list = positions()
        val index = list.indexOfFirst { it.inventoryId == position.inventoryId && it.inventoryLotId == position.inventoryLotId }
        if (index >= 0) list[index] = position else list.add(position)
        changed()
    }

    override fun addPositionAsync(position: InventoryActPositionInfo, amountState: AddItemDialog.AmountState) {
        position.basePrice = amountState.basePrice
        position.qty = amountState.qty
        addPosition(position)
    }

    override fun addItemAsync(item: InventoryCatalogItem, amountState: AddItemDialog.AmountState) =
        addPosition(InventoryActPositionInfo(item, amountState))

    override fun addItemToPosition(item: InventoryCatalogItem, position: InventoryActPositionInfo) =
        addPosition(InventoryActPositionInfo(item, position.qty, position.basePrice).apply { inventoryLotId = position.inventoryLotId })

    override fun removePosition(pos: InventoryActPositionInfo) {
        if (positions().remove(pos)) changed()
    }

    /**
     * Takes a scanned code: opens the amounts of the act's position or catalog item with that sku
     * or UPC, or, for an unknown code, creates the catalog item first.
     */
    override fun removeItem(code: String): Single<Any> {
        val position = actInfo?.positions?.firstOrNull { it.sku == code || it.upc == code }
        val item = catalog.items?.firstOrNull { it.sku == code || it.upc == code || it.inventoryItemId == position?.inventoryId }
        val found: Single<InventoryCatalogItem> = if (item != null) Single.just(item) else view.findItem(code)
        return found.map { catalogItem ->
            view.showItemAmounts(catalogItem, position, true)
            catalogItem as Any
        }
    }

    /** Clears the act's positions. */
    override fun commit() {
        positions().clear()
        changed()
    }

    override fun updateAct(actInfo: InventoryActInfo) {
        val locationChanged = actInfo.inventoryLocationId != this.actInfo?.inventoryLocationId
        this.actInfo = actInfo
        pendingChanges = true
        post(NotificationCenter.inventoryActInfoChanged)
        post(NotificationCenter.actUpdated)
        if (locationChanged) {
            view.addSub(repository.fetchCatalog(actInfo.inventoryLocationId).subscribe({
                catalog = it
                post(NotificationCenter.inventoryCatalogUpdated)
            }, { view.showError(it) }))
        }
    }

    /** Saves the act, applies it when asked, then tells the act list (the act as the save's answer has it) and runs onSaved. */
    override fun loadCatalog(apply: Boolean, onSaved: Action0?) {
        val info = actInfo ?: return
        isSubmitting = true
        post(NotificationCenter.actUpdated)
        var save: Single<InventoryAct> = repository.submitAct(info, act).map { JsonUtils.getCamelCaseGson().run { fromJson(toJsonTree(it.value), InventoryAct::class.java) } ?: act }
        if (apply) {
            save = save.flatMap { saved -> ApiCallback.observe { repository.service.applyAct(ApplyActInfo(act.actId ?: info.actId, act.type)) }.map { saved } }
        }
        view.addSub(save.observeOn(AndroidSchedulers.mainThread()).subscribe({ saved ->
            isSubmitting = false
            pendingChanges = false
            if (apply) act.executed = Clock.now()
            saved.executed = act.executed
            post(NotificationCenter.actUpdated)
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.inventoryActUpdated, saved)
            onSaved?.call()
        }, { error ->
            isSubmitting = false
            post(NotificationCenter.actUpdated)
            view.showError(error)
        }))
    }

    // ---- catalog and search ----

    override fun clearSelection() {
        selectedCategory = null
        view.showItemList(emptyList())
    }

    override fun setCatalogItems(items: List<InventoryCatalogItem>) = view.showItemList(items)

    /** Opens the amounts form for the item, on its position if the act already holds one. */
    override fun setItemEnabled(item: InventoryCatalogItem, single: Boolean) {
        val position = actInfo?.positions?.firstOrNull { it.inventoryId == item.inventoryItemId }
        view.showItemAmounts(item, position, single)
    }

    override fun removeCategory(category: InventoryCatalogItemsCategory) {
        selectedCategory = category
        view.showCategory(category)
    }

    override fun hasCategory(category: InventoryCatalogItemsCategory) =
        selectedCategory?.inventoryCategoryId == category.inventoryCategoryId

    /**
     * The catalog's items in the categories ticked in the view (all when none is) whose name, sku or
     * UPC matches the query, handed to the view: a typed query gives an unlabelled result (search
     * mode), an empty one a labelled result (the categories).
     */
    private fun match(query: String?): LabeledValue<List<InventoryCatalogItem>> {
        val q = query?.trim()?.lowercase() ?: ""
        val categoryIds = view.getItemIds()
        val items = (catalog.items ?: emptyList()).filter {
            (categoryIds.isEmpty() || it.inventoryCategoryId in categoryIds) &&
                (q.isEmpty() || it.name?.lowercase()?.contains(q) == true || it.sku == query || it.upc == query)
        }
        val result = LabeledValue(items, if (q.isEmpty()) DeviceUtils.getString(R.string.categories) else null)
        view.showItems(result)
        return result
    }

    override fun findItems(text: String?): Observable<LabeledValue<List<InventoryCatalogItem>>> =
        Observable.fromCallable { searchText = text; match(text) }

    override fun searchItems(query: String): Observable<LabeledValue<List<InventoryCatalogItem>>> = Observable.fromCallable { match(query) }
}
