/*
 * Holds the view of a MenuCache built by MenuCache.toTree: sorted categories, an index of items by
 * id and the basic sale item. Available-category lookups go through MenuCacheTreeHelper, while
 * cloneWithAvailableMenuItems filters one category's items by day and time using the cache's
 * menuItem2AvailabilityMap, which toTree must already have filled.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.Availability;
import com.ixtavex.ypos.terminal.core.models.DayWeek;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuCacheTree {
  private final static String LOG_TAG = "MenuCacheTree";

  public MenuCache menuCache;
  public long createdTs;
  public Store store;

  public List<MenuCategory> menuCategories;
  public Map<String /*menuItemId*/, MenuItem> menuItems;
  public MenuItem basicSaleItem;

  public List<MenuCategory> getAvailableCategories(boolean forceRefresh) {
    return MenuCacheTreeHelper.INSTANCE.getAvailableCategories(this, forceRefresh);
  }

  /**
   * Copies the category with an empty item list, then adds each item with an availability on
   * exactly this day whose timeFrom to timeTo range includes time at both ends; for a range of 600
   * to 900, time 900 passes and 901 does not. An item with no availabilities is skipped and logged
   * at debug level.
   */
  protected MenuCategory cloneWithAvailableMenuItems(MenuCategory menuCategory, DayWeek day, int time) {
    MenuCategory res = new MenuCategory(menuCategory.id, menuCategory.name, menuCategory.image,
        new ArrayList<MenuItem>(), menuCategory.tenantId, menuCategory.displayOrder, menuCategory.parentId, menuCategory.isGroup);

    if (Utilities.isEmptyCollection(menuCategory.menuItems))
      return res;

    for (int i = 0; i < menuCategory.menuItems.size(); i++) {
      MenuItem menuItem = menuCategory.menuItems.get(i);
      List<Availability> availabilities = menuCache.menuItem2AvailabilityMap.get(menuItem.menuItemId);
      if (Utilities.isEmptyCollection(availabilities)) {
        AppLogger.logDebug(LOG_TAG, "Strange: getAvailableCategories menu item has no availabilities " + menuItem.menuItemId + " " + menuItem.name);
        continue;
      }

      boolean available = false;
      for (int j = 0; j < availabilities.size(); j++) {
        Availability availability = availabilities.get(j);

        if (availability.days == day)
          if (availability.timeFrom <= time && availability.timeTo >= time) {
            available = true;
            break;
          }
      }

      // An available item is kept while allowSalesWithInventoryLack is true; otherwise the item's
      // shouldDisplayBasedOnAvailableAmount decides.
      if (available && (menuCache.allowSalesWithInventoryLack || menuItem.shouldDisplayBasedOnAvailableAmount()))
        res.menuItems.add(menuItem);
    }

    return res;
  }

  public MenuItem getMenuItemById(String menuItemId) {
    return menuItems.get(menuItemId);
  }

  /**
   * Looks the discount up by id first and by version id only when that fails; an unknown discount
   * counts as not a markup.
   */
  public boolean isMarkup(String discountId, String discountVersionId) {
    Discount discount = menuCache.getDiscountById(discountId);
    if (discount == null)
      discount = menuCache.getDiscountByVersionId(discountVersionId);

    return discount != null && discount.isMarkup;
  }
}
