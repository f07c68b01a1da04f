/*
 * Handles discounts, promo codes and item splitting for orders held in a local cache. addDiscount
 * returns an Rx function that takes the cached order context, checks order state and employee
 * features, changes either the order-level pending discounts or per-item discounts, then
 * recalculates and requests a sync; when there is no cached order it passes the request to the
 * remote repository. applyPromoCode changes the cached promo code list, recalculates, restores the
 * old list if recalculation fails, and checks whether the code is still present afterwards.
 * splitOrderById loads the order, menu context and receipts into a SplitContext, and
 * splitOrderItems turns them into a chain of remove and add requests that run one after another.
 */
@file:JvmName("DiscountPresenter")

package com.ixtavex.ypos.terminal.core.fixers

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.ui.RxUtils
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.ui.isNullOrEmpty
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.getString
import com.ixtavex.ypos.terminal.common.util.isEmptyCollection
import com.ixtavex.ypos.terminal.core.createDialogErrorHandler
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.models.AddDiscountRequest
import com.ixtavex.ypos.terminal.core.models.CreateOrUpdateDiscount
import com.ixtavex.ypos.terminal.core.models.CreateOrUpdateRequest.CreateOrderUpdateOrderItem
import com.ixtavex.ypos.terminal.core.models.DiscountValueType
import com.ixtavex.ypos.terminal.core.models.FrontEndFeature
import com.ixtavex.ypos.terminal.core.models.NativeOrderIn
import com.ixtavex.ypos.terminal.core.models.NativeOrderIn.NativeDiscount
import com.ixtavex.ypos.terminal.core.models.Order
import com.ixtavex.ypos.terminal.core.models.OrderStatus
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrder
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrderContext
import rx.Single
import rx.functions.Func1
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable

/**
 * Tag for the log calls in applyPromoCode and splitOrderItems.
 */
private const val TAG = "OrderRepositoryLocal"

fun addDiscount(repo: OrderRepositoryLocal, r: AddDiscountRequest): Func1<CachedOrderContext, Single<Any>> {
    return Func1 { cntx ->
        if (AppSettings.isAllowSetDiscountOnlyForNewOrders() && r.order.status != OrderStatus.NEW) {
            throw PosFailThrowable(PosFailType.PERMISSION_DENIED_SET_DISCOUNT_FOR_NONNEW_ORDERS)
        }
        val co = cntx.order
        if (co != null) {
            if (r.isOpen) {
                if (!cntx.currentEmployee.hasFeature(FrontEndFeature.AddOpenDiscount)) {
                    throw PosFailThrowable(PosFailType.PERMISSION_DENIED_OPEN_DISCOUNT)
                }
            } else {
                // The permission needed depends on the menu discount type: PERCENT needs
                // LineDiscountDt and any other type needs LineDiscountDn. If the discount is not
                // in the local menu, the error is only logged and no feature is checked.
                val discount = cntx.menuCacheTree.menuCache.getDiscountById(r.discountId)
                if (discount?.type == null) {
                    AppLogger.logException(
                        PosFailThrowable("Cannot find in local menu discount with id " + r.discountId)
                    )
                } else if (DiscountValueType.PERCENT == discount.type) {
                    if (!cntx.currentEmployee.hasFeature(FrontEndFeature.LineDiscountDt)) {
                        throw PosFailThrowable(PosFailType.PERMISSION_DENIED_LINE_DISCOUNT_DT)
                    }
                } else {
                    if (!cntx.currentEmployee.hasFeature(FrontEndFeature.LineDiscountDn)) {
                        throw PosFailThrowable(PosFailType.PERMISSION_DENIED_LINE_DISCOUNT_DN)
                    }
                }
            }
            // Runs after the permission checks and before any change, so a paid order is left as
            // it was.
            co.exceptionIfPaid()
            // An empty item id list means the discount applies to the whole order.
            if (isEmptyCollection(r.orderItemIds)) {
                if (r.discountId == null) {// remove all
                    if (!cntx.currentEmployee.hasFeature(FrontEndFeature.DiscountRemove)) {
                        throw PosFailThrowable(PosFailType.PERMISSION_DENIED_DISCOUNT_REMOVE)
                    }
                    co.order.orderItems?.forEach { it?.discounts?.clear() }
                    co.state.pendingDiscounts?.clear()
                } else {
                    // Only the first pending discount is looked at. Its version id is removed from
                    // every item, so the new order-level discount replaces item copies of it. A
                    // missing first entry, including an empty list, gets a new list.
                    val pd = co.state.pendingDiscounts?.getOrNull(0)
                    if (pd == null) {
                        co.state.pendingDiscounts = ArrayList()
                    } else {
                        co.order.orderItems?.filterNotNull()?.forEach {
                            it.discounts?.removeAll { disc -> disc.discountVersionId == pd.discount_version_id }
                        }
                    }
                    if (!r.isOpen) {
                        // Pending entries with the same markup flag are dropped, so one discount
                        // and one markup stay pending. For example, pending [discount A, markup M]
                        // plus discount B becomes [M, B].
                        val isMarkup = cntx.menuCacheTree.isMarkup(r.discountId, r.discountVersionId)
                        co.state.pendingDiscounts.removeAll { pdd -> pdd.is_markup == isMarkup }
                        co.state.pendingDiscounts.add(NativeDiscount(r, isMarkup))
                    } else {
                        // Open discounts are added as non-markup, and no other pending entry is
                        // removed.
                        co.state.pendingDiscounts.add(NativeDiscount(r, false))
                    }
                }
            } else {
                // With item ids given, a null discountId means removal from those items, which
                // needs the DiscountRemove feature.
                if (r.discountId == null && !cntx.currentEmployee.hasFeature(FrontEndFeature.DiscountRemove)) {
                    throw PosFailThrowable(PosFailType.PERMISSION_DENIED_DISCOUNT_REMOVE)
                }
                for (orderItem in co.order.orderItems) {
                    if (r.orderItemIds.contains(orderItem.orderItemId)) {
                        orderItem.addDiscount(r)
                    }
                }
            }
            // Recalculation happens before the sync request, so the synced order carries the new
            // totals.
            repo.fixAndCalculate(cntx)
            repo.requestSync(co, null, false)
            Single.just(cntx)
        } else {
            repo.remoteRepository.addDiscount(r)
        }
    }
}

/**
 * For each order-level discount, item markups and item discounts with the same version id are
 * removed. If order_discounts is null, it returns without doing anything.
 */
fun removeDiscountVersion(nativeOrderIn: NativeOrderIn) {
    for (discount in nativeOrderIn.order_discounts ?: return) {
        val id = discount.discount_version_id
        nativeOrderIn.order_items?.forEach { nativeOrderItem ->
            nativeOrderItem?.order_item_markups?.removeAll { it.discount_version_id == id }
            nativeOrderItem?.order_item_discounts?.removeAll { it.discount_version_id == id }
        }
    }
}

/**
 * Item ids not found among orderItems are removed from each discount. A discount whose list
 * becomes empty is removed, but one whose list was null or empty is kept. Example: ids [a,b] with
 * items [b,c] becomes [b] and stays; ids [a] becomes [] and is removed.
 */
fun filterDiscountsByItems(discounts: MutableList<CreateOrUpdateDiscount>, orderItems: List<CreateOrderUpdateOrderItem>) {
    discounts.removeAll { disc ->
        if (isNullOrEmpty(disc.orderItemIds)) false else {
            disc.orderItemIds!!.removeAll { s ->
                !orderItems.any { it.orderItemId == s }
            }
            disc.orderItemIds!!.isEmpty()
        }
    }
}

fun applyPromoCode(repo: OrderRepositoryLocal, cntx: CachedOrderContext, co: CachedOrder, promoCode: String, add: Boolean): Single<*> {
    co.exceptionIfPaid()
    // Lowercased with Locale.US, so matching ignores case and does not depend on the device
    // locale.
    val promoCodeFin = promoCode.lowercase(Locale.US)
    if (add && !cntx.menuCacheTree.menuCache.hasPromoCode(promoCodeFin)) {
        throw PosFailThrowable(PosFailType.PROMO_CODE_NOT_FOUND_IN_ACTIVE_COUPONS)
    }
    // A copy taken before the change, used to restore the list if recalculation fails.
    val oldPromoCodes: List<String?> = ArrayList<String>(co.state.promoCodes)
    if (add) {
        co.state.promoCodes!!.add(promoCodeFin)
    } else {
        co.state.promoCodes!!.remove(promoCodeFin)
    }
    // Only a failure in fixAndCalculate restores the old codes; a failure in saveAndSync does not.
    val err = runCatching {
        repo.fixAndCalculate(cntx)
    }.exceptionOrNull()
    if (err != null) {
        AppLogger.logException(err)
        AppLogger.logError(TAG, " failed to recalc order with new promocodes, restore old")
        co.state.promoCodes = oldPromoCodes
        throw err
    }
    repo.saveAndSync(co)
    // Recalculation may drop the code, so its presence is checked after saving. The saved state
    // stays even when this check throws.
    val present = co.state.promoCodes!!.contains(promoCodeFin)
    if (add) {
        if (!present) {
            throw PosFailThrowable(PosFailType.PROMO_CODE_FAILED_TO_ADD)
        }
    } else {
        if (present) {
            throw PosFailThrowable(PosFailType.PROMO_CODE_FAILED_TO_REMOVE)
        }
    }
    return Single.just(Any())
}

fun OrderRepositoryLocal.splitOrderById(orderId: String): Single<Any> {
    // The Order built here only carries the id into the next step.
    return Single.fromCallable(Callable {
        val order = Order()
        order.orderId = orderId
        order
    })
        .flatMap { order -> getOrderForStore(order.orderId, null).map { it as Order } }
        .flatMap { order -> getMenuContext(order.storeId).zipWith(remoteRepository.getReceipts(orderId, null)) { menu, receipts -> SplitContext(menu, receipts.first(), order) } }
        .flatMap { i -> splitOrderItems(this, orderId, i) }
}

/**
 * Each item whose quantity is not 1 becomes one item with quantity 1 plus quantity−1 copies with
 * new ids. Example: quantity 3 schedules one removal and two adds. Items are changed in place
 * while the tasks are built, before any request runs.
 */
private fun splitOrderItems(repo: OrderRepositoryLocal, orderId: String, i: SplitContext): Single<Any> {
    AppLogger.logDebug(TAG, "start helperSplitOrderItems for orderId=$orderId")
    val cntx = i.menu
    val receipt = i.first
    val order = i.order
    if (order.isPaidOrRefunded) {
        // should not split anything in paid or refund order
        throw PosFailThrowable(PosFailType.ORDER_IS_PAID)
    }
    val tasks = ArrayList<Single<Any>>()
    for (item in order.orderItems) {
        val newQty = item.quantity
        // For quantity 0, qtyAdd is −1, so the add loop does not run and only the removal is
        // scheduled.
        if (newQty != 1) {
            // need to split
            item.quantity = 1
            item.orderId = orderId
            val mi = cntx.menuCacheTree.getMenuItemById(item.menuItemId)
            val vids = mi?.menuItemVersionIds
            if (vids != null) {
                item.menuItemVersionIds = vids

                // remove item from order
                val remove = RxUtils.flatMapRetry(
                    {
                        // The original quantity is passed separately because item.quantity is
                        // already set to 1.
                        repo.removeOrderItem(item, order, newQty)
                    }, createDialogErrorHandler(null, false, false, getString(R.string.split_order_items)), null,
                    repo.scheduler
                )
                tasks.add(remove)

                // add each item separately
                val qtyAdd = newQty - 1
                item.prepareForUpdate()
                // Open-price items take their price from the receipt line with the same
                // orderItemId. If there is no match, it throws before any scheduled task has run.
                if (mi.isOpenPrice) {
                    // update open price value from receipt
                    val orderedItem = receipt.orderedItems!!
                        .firstOrNull { orderedItem ->
                            return@firstOrNull orderedItem.orderItemId == item.orderItemId
                        }
                    item.userSpecifiedPrice = orderedItem?.priceOriginal
                    if (item.userSpecifiedPrice == null) {
                        throw PosFailThrowable("Failed to restore open price value")
                    }
                }
                for (i in 0 until qtyAdd) {
                    // Copies are made after the price is restored, so each copy carries it. A
                    // random UUID gives each copy its own id.
                    val copy = item.copy()
                    copy.orderItemId = UUID.randomUUID().toString()
                    val add = RxUtils.flatMapRetry({
                        repo.updateOrderItem(copy, order, false).castToAny()
                    }, createDialogErrorHandler(null, false, false, getString(R.string.split_order_items)), null,
                        repo.scheduler
                    )
                    tasks.add(add)
                }
            } else {
                AppLogger.logError(TAG, "Failed to find version ids for orderItem.menuItemId=" + item.menuItemId)
            }
        }
    }
    AppLogger.logDebug(TAG, "scheduled tasks count=" + tasks.size + " helperSplitOrderItems for orderId=" + orderId)
    // Tasks are chained with flatMap, so each one starts only after the previous one succeeds, and
    // an error stops the rest. With no tasks, it just emits a plain Any.
    var single = Single.just(Any())
    for (t in tasks) {
        single = single.flatMap { _ -> t }
    }
    return single
}

/**
 * Holds the menu context, the first receipt and the loaded order for splitOrderItems.
 */
data class SplitContext(
    val menu: CachedOrderContext,
    val first: RestaurantOrderReceipt,
    val order: Order
)
