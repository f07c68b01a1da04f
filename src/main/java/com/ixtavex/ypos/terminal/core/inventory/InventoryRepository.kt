/*
 * Reads inventory catalogs and act details from a service whose base URL is the terminal URL with
 * TerminalService replaced by InventoryService, and submits acts back to it. Catalog and category
 * results are cached per location in two separate in-memory maps, which are filled only after a
 * successful response. Catalog replies pass through small mapper objects on the computation
 * scheduler, and the results are delivered after observeOnMain. Act reads and writes dispatch on
 * the act type. Audit bodies get fresh item ids and transfers are rebuilt into a transfer body
 * before they are sent.
 */
package com.ixtavex.ypos.terminal.core.inventory

import com.ixtavex.ypos.terminal.common.ui.observeOnMain
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.core.PosSession
import com.ixtavex.ypos.terminal.core.api.InventoryApi
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.models.InventoryAct
import com.ixtavex.ypos.terminal.core.models.InventoryActInfo
import com.ixtavex.ypos.terminal.core.models.InventoryActTransfer
import com.ixtavex.ypos.terminal.core.models.InventoryActTransferInfo
import com.ixtavex.ypos.terminal.core.models.InventoryActTransferPositionInfo
import com.ixtavex.ypos.terminal.core.models.InventoryActType
import com.ixtavex.ypos.terminal.core.models.InventoryCatalog
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogFilter
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItemsCategory
import com.ixtavex.ypos.terminal.core.responses.BaseResponse
import rx.Single
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.util.UUID

/**
 * The base URL comes from a regex replace of every occurrence of TerminalService in the configured
 * terminal URL.
 */
class InventoryRepository(session: PosSession) : ApiClient<InventoryApi>(session, InventoryApi::class.java, session.configRef.terminalUrl.replace("TerminalService".toRegex(), "InventoryService")) {

    /**
     * Both this mapper and CatalogMapper call setupModels before handing the catalog on. The !!
     * throws when the catalog has no categories, which fails the Single.
     */
    private object CategoriesMapper : Func1<BaseResponse<InventoryCatalog>, List<InventoryCatalogItemsCategory>> {
        override fun call(response: BaseResponse<InventoryCatalog>): List<InventoryCatalogItemsCategory> {
            return toCategories(response)
        }

        fun toCategories(response: BaseResponse<InventoryCatalog>): List<InventoryCatalogItemsCategory> {
            response.value.setupModels()
            return response.value.categories!!
        }
    }

    private object CatalogMapper : Func1<BaseResponse<InventoryCatalog>, InventoryCatalog> {
        override fun call(response: BaseResponse<InventoryCatalog>): InventoryCatalog {
            return toCatalog(response)
        }

        fun toCatalog(response: BaseResponse<InventoryCatalog>): InventoryCatalog {
            response.value.setupModels()
            return response.value
        }
    }

    private object ActInfoMapper : Func1<BaseResponse<InventoryActInfo>, InventoryActInfo> {
        override fun call(response: BaseResponse<InventoryActInfo>): InventoryActInfo {
            return response.value
        }
    }

    /**
     * Converts the transfer reply into the common InventoryActInfo, so callers of fetchActInfo and
     * fetchTransferInfo handle one type.
     */
    private object TransferInfoMapper : Func1<BaseResponse<InventoryActTransferInfo>, InventoryActInfo> {
        override fun call(response: BaseResponse<InventoryActTransferInfo>): InventoryActInfo {
            return InventoryActInfo.fromTransferInfo(response.value)
        }
    }


    /**
     * A new filter is built on each call, so cache hits depend on InventoryCatalogFilter comparing
     * equal by locationId.
     */
    private val categoriesCache: MutableMap<InventoryCatalogFilter, List<InventoryCatalogItemsCategory>> = HashMap()

    /**
     * Kept apart from categoriesCache: clearCategoriesCache and invalidateCategories never touch
     * it, so a fetched catalog stays for the repository's lifetime.
     */
    private val catalogCache: MutableMap<InventoryCatalogFilter, InventoryCatalog> = HashMap()


    /**
     * A cache hit returns at once without a request. A miss downloads the whole catalog and keeps
     * only its categories.
     */
    fun fetchCatalogCategories(locationId: String?): Single<List<InventoryCatalogItemsCategory>> {

        AppLogger.logDebug(TAG, "getInventoryCatalog locationId = $locationId")

        val filter = InventoryCatalogFilter(locationId)

        val cachedCategories = categoriesCache[filter]

        if (cachedCategories != null) {
            AppLogger.logDebug(TAG, "picking categories from cache locationId = $locationId")
            return Single.just(cachedCategories)
        }

        // The cache is written in doOnSuccess after observeOnMain, so a failed call caches nothing
        // and two overlapping misses both go to the network.
        return ApiCallback
            .observe { service.getInventoryCatalog(filter) }
            .observeOn(Schedulers.computation())
            .map(CategoriesMapper)
            .observeOnMain()
            .doOnSuccess { categoriesCache[filter] = it }
    }

    /**
     * Same flow as fetchCatalogCategories over the same endpoint, but caching the whole prepared
     * catalog and without a cache-hit log.
     */
    fun fetchCatalog(locationId: String?): Single<InventoryCatalog> {

        AppLogger.logDebug(TAG, "getInventoryCatalog locationId = $locationId")

        val filter = InventoryCatalogFilter(locationId)

        val cached = catalogCache[filter]

        if (cached != null) {
            return Single.just(cached)
        }

        return ApiCallback
            .observe { service.getInventoryCatalog(filter) }
            .observeOn(Schedulers.computation())
            .map(CatalogMapper)
            .observeOnMain()
            .doOnSuccess { catalogCache[filter] = it }
    }

    /**
     * Only receiving, write-off and audit acts are read here; any other type, transfers included,
     * throws PosFailThrowable inside the observe lambda. A null actId throws through !! as well.
     */
    fun fetchActInfo(act: InventoryAct): Single<InventoryActInfo> {

        return ApiCallback
            .observe {
                when (act.type) {
                    InventoryActType.Receiving -> service.getInventoryReceiving(act.actId!!)
                    InventoryActType.WriteOff -> service.getInventoryWriteOff(act.actId!!)
                    InventoryActType.Audit -> service.getInventoryAudit(act.actId!!)
                    else -> throw PosFailThrowable("Unsupported act type ${act.type}")
                }
            }
            .map(ActInfoMapper)
    }

    /**
     * Transfer acts are read through this method, which calls the transfer endpoint regardless of
     * the act's type.
     */
    fun fetchTransferInfo(act: InventoryAct): Single<InventoryActInfo> {

        return ApiCallback
            .observe { service.getInventoryTransfer(act.actId!!) }
            .map(TransferInfoMapper)
    }

    /**
     * Same effect as invalidateCategories with all set to true.
     */
    fun clearCategoriesCache() {
        categoriesCache.clear()
    }

    /**
     * The audit body is changed in place by assignItemIds before sending. For transfers a separate
     * transfer object is built, so the act supplies the id and creation time.
     */
    fun submitAct(reqBody: InventoryActInfo, act: InventoryAct): Single<BaseResponse<Any>> {

        return ApiCallback
            .observe {
                when (act.type) {
                    InventoryActType.Receiving -> service.createOrUpdateReceiving(reqBody)
                    InventoryActType.WriteOff -> service.createOrUpdateWriteOff(reqBody)
                    InventoryActType.Audit -> service.createOrUpdateAudit(assignItemIds(reqBody))
                    InventoryActType.Transfer -> service.createOrUpdateTransfer(buildTransfer(reqBody, act))
                    else -> throw PosFailThrowable("Unexpected act type ${act.type}")
                }
            }
    }

    /**
     * Changes reqBody in place and returns the same object. Each position gets a new random UUID
     * and has its inventoryId copied to inventoryItemId, so sending the same body twice sends
     * different ids. Null positions throw.
     */
    fun assignItemIds(reqBody: InventoryActInfo) : InventoryActInfo {
        for (p in reqBody.positions!!) {
            p.inventoryAuditItemId = UUID.randomUUID().toString()
            p.inventoryItemId = p.inventoryId
            p.inventoryLotId = p.inventoryLotId
        }
        return reqBody
    }

    /**
     * The source location is the body's inventoryLocationId and the destination is its
     * inventoryNewLocationId. Null positions give an empty list instead of failing.
     */
    fun buildTransfer(reqBody: InventoryActInfo, act: InventoryAct): InventoryActTransfer {
        val transfer = InventoryActTransfer()
        transfer.actId = act.actId
        transfer.created = act.created
        transfer.fromLocationId = reqBody.inventoryLocationId
        transfer.toLocationId = reqBody.inventoryNewLocationId
        transfer.positions = ArrayList()
        val positions = reqBody.positions
        if (positions != null) {
            for (p in positions.indices) {
                (transfer.positions as ArrayList).add(InventoryActTransferPositionInfo(positions[p]))
            }
        }
        return transfer
    }

    /**
     * With all set to true the locationId is ignored and every category entry is dropped;
     * otherwise only that location's entry is removed. The catalog cache is never affected.
     */
    fun invalidateCategories(locationId: String?, all: Boolean = false) {
        if (all) {
            categoriesCache.clear()
        } else {
            categoriesCache.remove(InventoryCatalogFilter(locationId))
        }
    }

    companion object {
        private const val TAG = "InventoryRest"
    }
}
