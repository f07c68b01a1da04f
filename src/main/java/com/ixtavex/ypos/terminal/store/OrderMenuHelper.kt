/*
 * Supports the order-maker presenter. It finds menu items by SKU or UPC, builds a zero-priced menu
 * item that carries free-item promotions as related modifiers, and turns a gross weight into a net
 * weight by taking off container weights, both for new items and for edited items. It also works
 * out which categories the category panel shows. These helpers read the presenter's cached menu,
 * its state.categories and its selected and root categories, and they call back into the presenter
 * and its view.
 */
package com.ixtavex.ypos.terminal.store

import android.os.SystemClock
import com.ixtavex.ypos.terminal.common.ui.observeOnMain
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.Ref
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.models.FreeItems
import com.ixtavex.ypos.terminal.core.models.MenuCategory
import com.ixtavex.ypos.terminal.core.models.MenuItem
import com.ixtavex.ypos.terminal.core.models.Order
import com.ixtavex.ypos.terminal.core.models.OrderItem
import com.ixtavex.ypos.terminal.core.models.RelatedModifier
import com.ixtavex.ypos.terminal.core.models.isUpcMatch
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import rx.functions.Func1
import rx.Single
import rx.schedulers.Schedulers

class OrderMenuHelper(val presenter: OrderMakerPresenter) {
    /**
     * Scans the cached categories on the computation scheduler and moves back through
     * observeOnMain before flatMap, so addItemWithQuantity runs there. When nothing matches, it
     * fails with MENU_ITEM_NOT_FOUND and puts the query into the fail's user info under "barcode".
     * Otherwise it adds one unit of the item.
     */
    fun addItemByBarcode(query: String): Single<Boolean> {
        return presenter.cachedMenuCategories
                .observeOn(Schedulers.computation())
                .map(SkuMatcher(query))
                .observeOnMain()
                .flatMap { result ->
                    val item = result.value ?: throw PosFailThrowable(PosFailType.MENU_ITEM_NOT_FOUND).apply { posFail.putUserInfo("barcode", query) }
                    presenter.addItemWithQuantity(item, 1)
                }
    }

    /**
     * Maps a category list to a Ref. The Ref's value is null when nothing matches, and the flatMap
     * above checks for that.
     */
    private class SkuMatcher(private val sku: String) : Func1<List<MenuCategory>?, Ref<MenuItem?>> {
        override fun call(allCategories: List<MenuCategory>?): Ref<MenuItem?> {
            return findMatchingMenuItem(allCategories)
        }

        /**
         * Returns the first match, going through categories in list order and then items in list
         * order. A match is an exact SKU equality or an isUpcMatch hit. A null category list or a
         * null item list is skipped and never fails.
         */
        fun findMatchingMenuItem(allCategories: List<MenuCategory>?): Ref<MenuItem?> {
            if (allCategories != null) {
                for (category in allCategories) {
                    val menuItems = category.menuItems
                    if (menuItems != null) {
                        for (menuItem in menuItems) {
                            if (menuItem.sku == sku || menuItem.isUpcMatch(sku)) {
                                return Ref(menuItem)
                            }
                        }
                    }
                }
            }
            return Ref<MenuItem?>(null)
        }

    }

    /**
     * The returned item has a fresh random id and zero price, and it has no modifier groups. Each
     * free-item rule adds one RelatedModifier per eligible menu item. Every modifier from one rule
     * shares that rule's promo id and its position in freeItemsList, which keeps the rules apart.
     */
    fun buildFreeItemsItem(presenter: OrderMakerPresenter, freeItemsList: MutableList<FreeItems>, availableMenuCategories: MutableList<MenuCategory>): MenuItem {
        val item = MenuItem()
        item.menuItemId = UUID.randomUUID().toString()
        item.price = BigDecimal.ZERO
        item.relatedModifiers = ArrayList()
        item.modifierGroups = emptyList()
        // These are indexes by id over the available categories. If an id appears twice, the later
        // entry replaces the earlier one.
        val menuItemsDictionary = HashMap<String, MenuItem?>()
        val menuCategoryDictionary = HashMap<String, MenuCategory?>()
        val relatedModifiers = item.relatedModifiers
        for (category in availableMenuCategories) {
            menuCategoryDictionary[category.id] = category
            category.menuItems?.forEach {
                menuItemsDictionary[it.menuItemId] = it
            }
        }
        for ((index, freeItem) in freeItemsList.withIndex()) {
            // A set removes duplicates, so an item listed both by id and through one of its
            // categories yields a single modifier.
            val set = HashSet<String>()
            // Ids that are not in the available categories are quietly ignored.
            freeItem.menuItemsIds?.forEach {
                menuItemsDictionary[it]?.let { menuItem ->
                    set.add(menuItem.menuItemId)
                }
            }
            freeItem.menuCategoriesIds?.forEach { it ->
                menuCategoryDictionary[it]?.menuItems?.forEach {
                    set.add(it.menuItemId)
                }
            }
            val promoId = UUID.randomUUID().toString()
            for (menuItemId in set) {
                // The key is always present, because every id in the set came from a category
                // whose items were all indexed above.
                val menuItem = menuItemsDictionary[menuItemId]!!
                if (!menuItem.isExcludedFromPromo) {
                    // For example, a rule with maxQuantityToAdd 2 that names three items, one of
                    // them excluded from promo, adds two modifiers that share one promoId and
                    // index 0.
                    relatedModifiers?.add(RelatedModifier(menuItem, freeItem.maxQuantityToAdd, promoId, index))
                }
            }
        }

        return item
    }

    /**
     * For measurable items, basePrice holds the gross weight. Each container modifier's weight
     * times its quantity is taken off it. A non-measurable item, or a null basePrice, leaves
     * orderItem unchanged.
     */
    fun updateMeasuredAmount(request: MenuItemSelection, orderItem: OrderItem) {
        if (!request.menuItem.measurable)
            return
        var weight = request.basePrice ?: return
        request.commonModifiers?.forEach {
            val containerWeight = if (it.isContainer) it.containerWeight else null
            if (containerWeight != null) {
                weight = weight.subtract(containerWeight.multiply(it.quantity.toBigDecimal()))
            }
        }
        request.relatedModifiers?.forEach {
            val containerWeight = if (it.isContainer) it.containerWeight else null
            if (containerWeight != null) {
                weight = weight.subtract(containerWeight.multiply(it.quantity.toBigDecimal()))
            }
        }
        // The weight is rounded half up to three decimal places, as on the edit path.
        weight = weight.setScale(3, RoundingMode.HALF_UP)
        // A negative result means the containers weigh more than the reading, so it throws
        // INVALID_WEIGHT and measuredAmount is not set.
        if (weight < BigDecimal.ZERO) {
            throw PosFailThrowable(PosFailType.INVALID_WEIGHT)
        }
        orderItem.measuredAmount = weight
    }

    /**
     * Rebuilds the gross weight from the stored net weight. It adds back the containers of the
     * stored modifiers, looked up in the menu tree, and then takes off the containers of the
     * edited item. Null arguments and a missing stored item are logged and ignored. A stored item
     * with no measured amount needs no correction. A null tree throws.
     */
    fun correctWeightsOnEditModifiers(order: Order?, item: OrderItem?, tree: MenuCacheTree?) {
        if (order == null || item == null) {
            AppLogger.logException(PosFailThrowable("validateAndCorrectWeightsOnEditModifiers null arguments passed order=$order orderItem=$item"))
            return
        }
        val oldItem = order.orderItems?.firstOrNull { it.orderItemId == item.orderItemId } ?: run {
            AppLogger.logException(PosFailThrowable("validateAndCorrectWeightsOnEditModifiers old order item not found"))
            return
        }
        val oldWeight = oldItem.measuredAmount ?: return
        if (tree == null) {
            throw PosFailThrowable("Menu is not loaded")
        }
        val menuItem = tree.getMenuItemById(oldItem.menuItemId) ?: run {
            AppLogger.logWarn("unable to find menu item id=${oldItem.menuItemId}")
            return
        }
        var oldContainerWeight = BigDecimal.ZERO
        // Stored modifiers keep only ids and quantities. Their container weights come from the
        // menu item, where each id is checked both as a common modifier and as a related modifier.
        oldItem.modifiers?.forEach { m ->
            val modifier = menuItem.findCommonModifier(m.modifierId)
            if (modifier != null) {
                val containerWeight = if (modifier.isContainer) modifier.containerWeight else null
                if (containerWeight != null) {
                    oldContainerWeight = oldContainerWeight.add(containerWeight.multiply(m.quantity.toBigDecimal()))
                }
            }

            val relatedModifier = menuItem.findRelatedModifier(m.modifierId)
            if (relatedModifier != null) {
                val containerWeight = if (relatedModifier.isContainer) relatedModifier.containerWeight else null
                if (containerWeight != null) {
                    oldContainerWeight = oldContainerWeight.add(containerWeight.multiply(m.quantity.toBigDecimal()))
                }
            }
        }
        // For example, an old net of 1.000 plus one old 0.05 container gives a gross of 1.050. One
        // new 0.10 container then gives 0.950.
        var newWeight = oldWeight.add(oldContainerWeight)
        //remove container weight of the new modifiers if any
        item.commonModifiers?.forEach {
            val containerWeight = if (it.isContainer) it.containerWeight else null
            if (containerWeight != null) {
                newWeight = newWeight.subtract(containerWeight.multiply(it.quantity.toBigDecimal()))
            }
        }
        item.relatedModifiers?.forEach {
            val containerWeight = if (it.isContainer) it.containerWeight else null
            if (containerWeight != null) {
                newWeight = newWeight.subtract(containerWeight.multiply(it.quantity.toBigDecimal()))
            }
        }
        newWeight = newWeight.setScale(3, RoundingMode.HALF_UP)
        if (newWeight < BigDecimal.ZERO) {
            throw PosFailThrowable(PosFailType.INVALID_WEIGHT)
        }
        item.measuredAmount = newWeight
    }

    /**
     * Returns the direct children when there are any, or otherwise every category sharing the
     * parent, including the category itself. A null category or id, or a top-level category
     * without children, gives an empty list.
     */
    fun getCategoryChildren(category: MenuCategory?, categories: List<MenuCategory>): List<MenuCategory> {
        if (category == null || category.id == null) {
            return ArrayList()
        }
        //children of the category if it has any, otherwise its siblings
        val hasChildren = categories.any { category.id == it.parentId && it != category }
        if (hasChildren) {
            return categories.filter {
                it.parentId == category.id
            }
        }
        if (category.parentId != null) {
            return categories.filter {
                category.parentId == it.parentId
            }
        }
        return ArrayList()
    }

    /**
     * Top-level categories are the ones with no parent.
     */
    fun getRootCategories(categories: List<MenuCategory>): List<MenuCategory> {
        return categories.filter {
            it.parentId == null
        }
    }

    /**
     * The view is redrawn only when the id sequence changes, so selecting among siblings with the
     * same list causes no redraw. The timing is used only for the debug log.
     */
    fun refreshSubcategories(oldCategory: MenuCategory?, newCategory: MenuCategory?) {
        val categories = presenter.state.categories ?: return
        //refresh category to reflect new selected category
        val start = SystemClock.elapsedRealtime()
        val oldSubcategories = getCategoryChildren(oldCategory, categories)
        val newSubcategories = getCategoryChildren(newCategory, categories)
        // The order of entries matters. The same ids in a different order count as different.
        val isCategoriesDifferent = oldSubcategories.size != newSubcategories.size || oldSubcategories.indices.any { oldSubcategories[it].id != newSubcategories[it].id }
        val elapsedTime = SystemClock.elapsedRealtime() - start
        val details = "oldSelect=" + oldCategory?.name + " " + oldCategory?.id + " size=" + oldSubcategories.size +
                " newSelect=" + newCategory?.name + " " + newCategory?.id + " size=" + newSubcategories.size
        if (isCategoriesDifferent) {
            presenter.view.apply {
                showCategories(newSubcategories)
            }
            AppLogger.logDebug("OrderMakerPresenter", "refreshSubcategoriesIfNeeded refresh called $elapsedTime ms $details")
        } else {
            AppLogger.logDebug("OrderMakerPresenter", "refreshSubcategoriesIfNeeded categories identical $elapsedTime ms $details")
        }
    }

    /**
     * This is true only when subcategory UI is enabled, a root category exists and some category
     * has a parent other than the root.
     */
    fun hasChildCategories(allCategories: MutableList<MenuCategory>?): Boolean {
        if (allCategories == null) return false
        if (!AppSettings.isSubcategoryUiOrderMaker()) {
            return false
        }
        val rootCategory = presenter.getRootCategory() ?: return false
        return allCategories.any { it.parentId != null && rootCategory.id != it.parentId }
    }

    /**
     * Picks the category to go back to, using getCategoryChildren. If the selected category has
     * children, the first entry's parent is the selected category, so its parent is selected. If
     * the selected category is a leaf, the entry is a sibling, so the selected category's
     * grandparent is selected. Every failure only logs, with no change in selection.
     */
    fun navigateCategoryBack() {
        val categories = presenter.state.categories ?: run {
            AppLogger.logError("OrderMakerPresenter", "onMenuCategoryBackClick no cached categories")
            return
        }
        val currentChildren = presenter.getSelectedCategory() ?: run {
            AppLogger.logError("OrderMakerPresenter", "onMenuCategoryBackClick no selected category")
            return
        }
        if (currentChildren == presenter.getRootCategory()) {
            AppLogger.logError("OrderMakerPresenter", "onMenuCategoryBackClick current parent is root parent")
            return
        }
        //find new parent
        val currentParent = getCategoryChildren(currentChildren, categories).firstOrNull { it.parentId != null }
        if (currentParent != null && currentParent.parentId != null) {
            categories.firstOrNull { it.id == currentParent.parentId }?.let {
                categories.firstOrNull { category -> category.id == it.parentId }?.let { newParent ->
                    presenter.selectCategory(newParent)
                    AppLogger.logDebug("OrderMakerPresenter", "onMenuCategoryBackClick found new parent ${newParent.name} ${newParent.id}")
                    return
                }
                AppLogger.logError("OrderMakerPresenter", "onMenuCategoryBackClick failed to find parent of current parent")
                return
            }
        }
        // This is also reached when the entry's parent id matches no cached category.
        AppLogger.logError("OrderMakerPresenter", "onMenuCategoryBackClick failed to found current parent")

    }
}
