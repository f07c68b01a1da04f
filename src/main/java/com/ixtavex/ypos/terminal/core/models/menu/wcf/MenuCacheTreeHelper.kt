/*
 * Derives menu views and lookups from a MenuCacheTree and its MenuCache. getAvailableCategories
 * keeps categories that have an availability slot for the current weekday and second of day,
 * shifted by the menu's UTC offset. It then drops categories that have no items and no child
 * categories. Last, it puts a generated category of coupon product sets first, whose items refer
 * to menu items in the kept categories. The promo-code, tender, tax and display-order helpers read
 * or rewrite the same cached directory data.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf

import android.os.SystemClock

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Clock
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import com.ixtavex.ypos.terminal.core.models.DayWeek
import com.ixtavex.ypos.terminal.core.models.Image
import com.ixtavex.ypos.terminal.core.models.MenuCategory
import com.ixtavex.ypos.terminal.core.models.MenuItem
import com.ixtavex.ypos.terminal.core.models.ProductSetMenuItem
import com.ixtavex.ypos.terminal.core.models.TenderFee
import com.ixtavex.ypos.terminal.core.models.TenderType
import com.ixtavex.ypos.terminal.core.models.TriggerTypes
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrderContext
import com.ixtavex.ypos.terminal.core.models.menu.Coupon

import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

import kotlin.math.roundToInt

import org.joda.time.DateTimeZone

object MenuCacheTreeHelper {
  val LOG_TAG = "MenuCacheTreeHelper"

  /*
    Categories available at the current time of day, with a category of coupon product sets put first
  */
  fun MenuCacheTree.getAvailableCategories(filter: Boolean): List<MenuCategory> {
    val time1 = SystemClock.elapsedRealtime()
    // Shifting by utcOffsetSec puts the weekday and second of day in the menu's local time; e.g.
    // offset 3600 at 23:30 UTC gives 00:30 of the next day, which changes today.
    val nowWithUtcOffset = Clock.now().toDateTime(DateTimeZone.UTC).plusSeconds(menuCache.utcOffsetSec)
    val today = DayWeek.fromJodaTime(nowWithUtcOffset)
    val secondsOfDay = nowWithUtcOffset.secondOfDay
    val coupons = menuCache.coupons
    val hasCoupons = !coupons.isNullOrEmpty()
    // Filled only when coupons exist, keyed by menuItemId; a later item with the same id replaces
    // an earlier one.
    val mapIdToMenuItem = HashMap<String, MenuItem>()
    val availableCategories = ArrayList<MenuCategory>()
    menuCategories.forEach { nextCategory ->
      menuCache.menuCategory2AvailabilityMap[nextCategory.id].let {
        // A category whose single item is BASIC_SALES_MODE is skipped before its availability is
        // even checked.
        if (Utilities.sizeOf(nextCategory.menuItems) == 1 && nextCategory.menuItems[0].type == MenuItemType.BASIC_SALES_MODE) {
          AppLogger.logDebug(LOG_TAG, "ignored system category ${nextCategory.id} ${nextCategory.name}")
          return@forEach
        }
        if (Utilities.isEmptyCollection(it)) {
          AppLogger.logDebug(LOG_TAG, "Strange: getAvailableCategories menu category has no availabilities ${nextCategory.id} ${nextCategory.name}")
          return@forEach
        }
        // Bounds are inclusive on both ends; e.g. timeFrom 36000 and timeTo 39600 match 10:00:00
        // through 11:00:00 of today.
        val categoryIsActive = it!!.any { next ->
          next.days == today && next.timeFrom <= secondsOfDay && next.timeTo >= secondsOfDay
        }
        if (categoryIsActive) {
          val clonedCategory = cloneWithAvailableMenuItems(nextCategory, today, secondsOfDay)
          if (clonedCategory.shouldAddToAvailableCategories(menuCategories, filter)) {
            // Remember available menu items so that coupon product sets can refer to them
            if (hasCoupons) {
              clonedCategory.menuItems.forEach { rootMenuItem ->
                mapIdToMenuItem[rootMenuItem.menuItemId] = rootMenuItem
              }
            }
            availableCategories += clonedCategory
          }
          return@forEach
        }
      }
    }
    val time2 = SystemClock.elapsedRealtime()
    // Pruning runs before the coupon category is built, so that category is never pruned here.
    removeAllDeadEndCategories(availableCategories)
    val time3 = SystemClock.elapsedRealtime()
    // Any failure while parsing coupons (casts, JSON) is only logged, and the categories found so
    // far are still returned without a coupon category.
    try {
      if (availableCategories.isNotEmpty()) {
        // A new random id on every call, so the coupon category's id is not stable between calls.
        val menuCategoryId = UUID.randomUUID().toString()

        // try to adjust coupon menu items to directory items

        val name = DeviceUtils.getString(R.string.menu_sets)
        val menuItems = ArrayList<MenuItem>()
        val firstCategory = availableCategories.first()
        val menuTenantId = firstCategory.tenantId
        val couponsMenuCategory = MenuCategory(menuCategoryId, name, null, menuItems, menuTenantId, -100, null, false)

        coupons?.let {
          coupons.indices.forEach { couponNumber ->
            val nextCoupon = coupons[couponNumber]

            // Only the first trigger whose TypeName, stored as a Double and rounded, equals the
            // ProductsSet code is used for each coupon.
            val oneCouponSetMenuItem: MenuItem? = nextCoupon.triggers.firstOrNull {
              (it["TypeName"] as Double).roundToInt() == TriggerTypes.ProductsSet.code
            }.let {
              // TODO: no casting
              val arguments = it?.get("Arguments") as List<Map<String, Any?>>?
              var rv: MenuItem? = null
              arguments?.let {
                arguments.indices.forEach {
                  val nextArg = arguments[it]
                  // Each ProductsSet argument adds one entry, so one coupon can become a single
                  // menu item combining several products.
                  if (nextArg["Key"] == "ProductsSet") {
                    val productSetJson = nextArg["Value"] as String
                    val productSetItem = JsonUtils.fromJson(productSetJson, ProductSetMenuItem::class.java)
                    // Entries without an id, or with a null or non-positive qty, are skipped, as
                    // are entries whose item is not available right now.
                    if (productSetItem.id != null && (productSetItem.qty ?: 0) > 0) {
                      val actualMenuItem = mapIdToMenuItem[productSetItem.id!!]
                      if (actualMenuItem != null) {
                        productSetItem.actualMenuItem = actualMenuItem

                        // The item is created lazily at the first entry that resolves, so a coupon
                        // with no resolvable entries yields null and adds nothing.
                        if (rv == null) {
                          rv = MenuItem()
                          rv!!.menuItemId = UUID.randomUUID().toString()

                          // Name and image are taken from the coupon
                          rv!!.name = nextCoupon.name
                          rv!!.imageId = nextCoupon.imageId
                          rv!!.image = rv!!.imageId?.let { Image(it) }
                          rv!!.productSet = mutableListOf()
                          rv!!.relatedModifiers = emptyList()
                          rv!!.modifierGroups = emptyList()
                          rv!!.taxes = emptyList()
                          rv!!.price = BigDecimal.ZERO
                        }

                        // The price accumulates item price times qty; e.g. entries 2.50×2 and
                        // 1.00×1 give 6.00.
                        rv!!.price = rv!!.price + actualMenuItem.price * BigDecimal.valueOf(productSetItem.qty!!.toLong())
                        rv!!.productSet.add(productSetItem)
                      }
                    }
                  }
                }
              }
              rv
            }

            if (oneCouponSetMenuItem != null) {
              couponsMenuCategory.menuItems.add(oneCouponSetMenuItem)
            }
          }
        }

        // The category is added only if some coupon produced an item, and it takes the image of
        // the first item that has one.
        if (couponsMenuCategory.menuItems.isNotEmpty()) {
          // add it first, before all other categories
          val aMenuItem = couponsMenuCategory.menuItems.firstOrNull { nextMenuItem -> nextMenuItem.image != null }
          couponsMenuCategory.image = aMenuItem?.image

          availableCategories.add(0, couponsMenuCategory)
        }
      }
    }
    catch (e: Throwable) {
      AppLogger.logException(e)
    }
    val time4 = SystemClock.elapsedRealtime()
    // All three timings are measured from time1, and they are logged only when beta is enabled.
    if (BuildFlags.isBetaEnabled()) {
      AppLogger.logDebug(LOG_TAG, "Prepared available categories in 1: ${time2 - time1} 2: ${time3 - time1}ms 3: ${time4 - time1}ms")
    }
    return availableCategories
  }

  /**
   * Repeats until a pass removes nothing, because removing an empty leaf can leave its empty
   * parent childless; e.g. with empty B the parent of empty C, C goes in one pass and B in the
   * next.
   */
  private fun removeAllDeadEndCategories(availableCategories: ArrayList<MenuCategory>) {
    var anyRemoved = true
    while (anyRemoved) {
      anyRemoved = availableCategories.removeAll { categoryToCheck ->
        val anyItemOfCategoryToCheck = categoryToCheck.menuItems
        val noAnyItemsAndModifiers = anyItemOfCategoryToCheck.isEmpty() && availableCategories.none { c -> categoryToCheck != c && categoryToCheck.id == c.parentId }
        noAnyItemsAndModifiers
      }
    }
  }

  /**
   * True when at least one tender has a roundingType set, or its serviceFees or surcharges report
   * actual fees.
   */
  fun MenuCache.someTendersHasFees(): Boolean {
    return tenders.any { tenderSetting: TenderSettings ->
      val tenderAsUsual = tenderSetting.roundingType == null && !tenderSetting.serviceFees.hasActualFees() && !tenderSetting.surcharges.hasActualFees()
      !tenderAsUsual
    }
  }

  /*
    Check directory coupon for matching filter value (null passed - checks for any)
  */
  fun hasPromoCodes(menuCache: MenuCache, filterString: String?): Boolean {
    // Null coupons give false, and any exception thrown while scanning is logged and also gives
    // false.
    return try {
      return menuCache.coupons?.any { coupon: Coupon ->
        val retail = findPromoCode(coupon, filterString)
        retail != null
      } == true
    }
    catch (e: Throwable) {
      AppLogger.logException(e)
      false
    }
  }

  // TODO: move to Coupon
  // Check given promo code (null passed - checks for any promo code)
  fun findPromoCode(c: Coupon, filterString: String?): String? {
    // Triggers whose Arguments is not a list are skipped, and the scan stops at the first accepted
    // PromoCode argument.
    val triggers = c.triggers
    if (triggers != null) {
      triggers.indices.forEach {
        val nextTrigger = triggers[it]
        val arguments = nextTrigger["Arguments"] as? List<Map<String, Any?>>
        if (arguments != null) {
          for (argCount in arguments.indices) {
            val arg = arguments[argCount]
            var handledArgument = arg["Key"] == "PromoCode"
            val promoCodeFromArgument = arg["Value"] as? String
            // With a filter, matching ignores case; e.g. filter "save10" accepts "SAVE10" and
            // returns "SAVE10". With a null filter, the first PromoCode argument is returned even
            // when its value is not a String, which gives null.
            if (handledArgument && filterString != null && (promoCodeFromArgument == null || !promoCodeFromArgument.equals(filterString, true))) {
              handledArgument = false
            }
            if (handledArgument) {
              return promoCodeFromArgument
            }
          }
        }
      }
    }
    return null
  }

  /*
    Set display orders within category for menu items as they described in directory
  */
  fun overwriteDisplayOrder(menuItems: List<WCFDictEntry<String, MenuItemCache>>) {
    // Numbers items 1, 2, 3… per menuCategoryId in list order; e.g. items in categories A, B, A
    // get 1, 1, 2.
    val mapCategoryIdVscounter = hashMapOf<String, Int>()
    menuItems.indices.forEach {
      val nextMenuItem = menuItems[it].value
      val nextCounter = (mapCategoryIdVscounter[nextMenuItem.menuCategoryId] ?: 0) + 1
      nextMenuItem.displayOrder = nextCounter
      mapCategoryIdVscounter[nextMenuItem.menuCategoryId] = nextCounter
    }
  }

  fun constructEmptyTenderFees(cntx: CachedOrderContext, amount: BigDecimal): List<TenderFee> {
    // One zeroed fee per tender, in tender order, where roundedTenderAmount is the given amount
    // unchanged and roundedDelta is zero.
    return cntx.menuCacheTree.menuCache.tenders.map {
      val rv = TenderFee()
      rv.feeAmount = BigDecimal.ZERO
      rv.surchargeAmount = BigDecimal.ZERO
      rv.roundedTenderAmount = amount
      rv.roundedDelta = BigDecimal.ZERO
      rv.tenderId = it.tenderId
      rv.tenderType = it.tenderType
      rv
    }
  }

  /*
    Choose CA or CC
    Throws if nothing found
  */
  @JvmStatic
  fun getCashTenderIdOrAny(menuCacheTree: MenuCacheTree): String {
    // A CA tender is chosen even if a CC tender comes earlier in the list; if neither exists,
    // first throws NoSuchElementException.
    val tenders = menuCacheTree.menuCache.tenders

    val selectedTender = tenders.firstOrNull { tenderSetting ->
      tenderSetting.tenderType == TenderType.CA
    } ?: tenders.first { tenderSetting ->
      tenderSetting.tenderType == TenderType.CC
    }

    return selectedTender.tenderId
  }

  @JvmStatic
  fun getTaxesByMenuItemId(menuItem2Taxes: List<MenuItem2TaxCache>?): Map<String, List<MenuItem2TaxCache>> {
    // A null list gives an empty map. Otherwise groupBy keeps input order inside each group; e.g.
    // (m1,t1),(m2,t2),(m1,t3) gives m1→[t1,t3] and m2→[t2].
    menuItem2Taxes ?: return hashMapOf()
    return menuItem2Taxes.groupBy(keySelector = { menuItem2TaxCache -> menuItem2TaxCache.menuItemId })
  }
}
