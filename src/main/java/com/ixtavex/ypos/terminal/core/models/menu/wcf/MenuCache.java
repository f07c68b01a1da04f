/*
 * Holds the loaded menu as id-keyed maps and link lists, and turns it into a MenuCacheTree through
 * toTree. toTree first rebuilds the transient lookup maps, tying category and item ids to
 * Availability objects and item ids to TaxCache objects, and then builds categories and an item
 * index. Other methods answer lookups over the raw data: localized names with language fallback,
 * an item's image, per-item discounts, coupons by id and promo-code checks through
 * MenuCacheTreeHelper.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.LanguageManager;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Availability;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.Image;
import com.ixtavex.ypos.terminal.core.models.LanguageCache;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.menu.Coupon;
import com.ixtavex.ypos.terminal.core.models.sup.LanguagesContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuCache {
  private static final String NAMELESS = "Nameless";
  private static final LanguageCache NAMELESS_LANGUAGE_CACHE = LanguageCache.nameless();
  public String localId;
  public long createdTs;
  public String storeId;
  public int version;
  public boolean priceIncludesTax;
  /**
   * While true, MenuCacheTree keeps available items without consulting their stock;
   * MenuCacheWCFDict overwrites this with the payload's value.
   */
  public boolean allowSalesWithInventoryLack = true;

  public Map<String, MenuCategoryCache> menuCategories;
  public Map<String, List<String>> menuItemImages;
  public Map<String, ModifierGroupsCache> modifierGroups;
  public Map<String, Availability> availabilities;
  public Map<String, Map<String, LanguageCache>> language;
  public List<TenderSettings> tenders;
  public List<PriceList> priceLists;
  public List<Discount> discountsAndMarkups;
  public Map<String, RelatedModifiersCache> relatedModifiers;
  public List<MenuItem2AvailabilityCache> menuItem2Availability;
  public List<ModifierGroup2MenuItemCache> modifierGroup2MenuItem;
  public List<Coupon> coupons;
  public List<MenuCategory2AvailabilityCache> menuCategory2Availability;
  public Map<String, CommonModifierCache> commonModifiers;
  public Map<String, MenuItemCache> menuItems;
  public Map<String, TaxCache> taxes;
  public List<MenuItem2TaxCache> menuItem2Taxes;
  public int utcOffsetSec;
  public String priceListId;

  //maps
  public transient Map<String, String> modifierGroup2MenuItemMap;
  /**
   * These maps are transient, so Gson and Java serialization skip them; they stay null until
   * fillMaps runs inside toTree.
   */
  public transient Map<String, List<Availability>> menuItem2AvailabilityMap;
  public transient Map<String, List<Availability>> menuCategory2AvailabilityMap;
  public transient Map<String, List<TaxCache>> menuItem2TaxesMap;


  /**
   * The cache itself becomes the tree's menuCache, so tree and cache share the same maps, and the
   * tree is stamped with the current clock time.
   */
  public MenuCacheTree toTree(final Store store) {
    MenuCacheTree menuCacheTree = new MenuCacheTree();
    menuCacheTree.menuCache = this;
    menuCacheTree.store = store;
    // Must run before the tree is used: MenuCacheTree.cloneWithAvailableMenuItems reads
    // menuItem2AvailabilityMap, which would otherwise be null.
    fillMaps();

    menuCacheTree.menuCategories = MenuCategory.allFrom(this);
    menuCacheTree.menuItems = new HashMap<>();
    // Indexes every item of every category by menuItemId; an id found in two categories keeps the
    // one reached last.
    for (MenuCategory category : menuCacheTree.menuCategories) {
      for (MenuItem menuItem : category.menuItems) {
        menuCacheTree.menuItems.put(menuItem.menuItemId, menuItem);
        // Only an open-price BASIC_SALES_MODE item becomes basicSaleItem; with several the last
        // one reached wins, and with none the field stays null.
        if (menuItem.type == MenuItemType.BASIC_SALES_MODE && menuItem.isOpenPrice) {
          menuCacheTree.basicSaleItem = menuItem;
        }
      }
    }

    Collections.sort(menuCacheTree.menuCategories, MenuCategory.COMPARATOR);
    menuCacheTree.createdTs = Clock.currentTimeMillis();
    return menuCacheTree;
  }

  /**
   * Groups each link list into per-id lists and needs the link lists, availabilities and taxes to
   * be non-null. A link whose target is missing still creates its owner's list but logs
   * MENU_CACHE_INCONSISTENCY instead of adding; for example, category C linked to A1 and to an
   * absent A2 gets [A1] plus one logged error. A duplicate link adds the same object twice.
   */
  private void fillMaps() {
    menuCategory2AvailabilityMap = new HashMap<>();
    for (int i = 0; i < menuCategory2Availability.size(); i++) {
      MenuCategory2AvailabilityCache dict = menuCategory2Availability.get(i);
      List<Availability> availabilityList = menuCategory2AvailabilityMap.get(dict.menuCategoryId);
      if (availabilityList == null) {
        availabilityList = new ArrayList<>();
        menuCategory2AvailabilityMap.put(dict.menuCategoryId, availabilityList);
      }
      Availability availability = availabilities.get(dict.availabilityId);
      if (availability != null)
        availabilityList.add(availability);
      else
        AppLogger.logException(new PosFailThrowable(PosFail.fromType(PosFailType.MENU_CACHE_INCONSISTENCY)));
    }

    menuItem2AvailabilityMap = new HashMap<>();
    for (int i = 0; i < menuItem2Availability.size(); i++) {
      MenuItem2AvailabilityCache dict = menuItem2Availability.get(i);
      List<Availability> availabilityList = menuItem2AvailabilityMap.get(dict.menuItemId);
      if (availabilityList == null) {
        availabilityList = new ArrayList<>();
        menuItem2AvailabilityMap.put(dict.menuItemId, availabilityList);
      }
      Availability availability = availabilities.get(dict.availabilityId);
      if (availability != null)
        availabilityList.add(availability);
      else
        AppLogger.logException(new PosFailThrowable(PosFail.fromType(PosFailType.MENU_CACHE_INCONSISTENCY)));
    }


    modifierGroup2MenuItemMap = new HashMap<>();

    menuItem2TaxesMap = new HashMap<>();
    for (int i = 0; i < menuItem2Taxes.size(); i++) {
      MenuItem2TaxCache dict = menuItem2Taxes.get(i);
      List<TaxCache> taxes = menuItem2TaxesMap.get(dict.menuItemId);
      if (taxes == null) {
        taxes = new ArrayList<>();
        menuItem2TaxesMap.put(dict.menuItemId, taxes);
      }
      // The local list named taxes shadows the field, so the field is reached through
      // MenuCache.this.
      TaxCache taxCache = MenuCache.this.taxes.get(dict.taxId);
      if (taxCache != null) {
        taxes.add(taxCache);
      } else
        AppLogger.logException(new PosFailThrowable(PosFail.fromType(PosFailType.MENU_CACHE_INCONSISTENCY)));
    }
  }

  /**
   * Gathers the entry stored under id for each language code, then picks the default language's
   * entry, else the "en" entry, else whichever entry the HashMap yields first; with entries only
   * under "fr" and "de" and default "es", either may come back. With no entry anywhere the shared
   * nameless cache is returned.
   */
  public LanguageCache getNameDescriptionPair(String id) {
    LanguagesContainer.Language defaultLanguage = LanguageManager.getInstance().getDefaultLanguage();
    Map<String, LanguageCache> langs = new HashMap<>();
    for (Map.Entry<String, Map<String, LanguageCache>> kvp : language.entrySet()) {
      Map<String, LanguageCache> stringLanguageCache = kvp.getValue();
      LanguageCache langCache = stringLanguageCache.get(id);
      if (langCache != null)
        langs.put(kvp.getKey(), langCache);
    }

    if (langs.isEmpty())
      return NAMELESS_LANGUAGE_CACHE;

    LanguageCache languageCache = langs.get(defaultLanguage.code);
    if (languageCache != null)
      return languageCache;

    languageCache = langs.get("en");
    if (languageCache != null)
      return languageCache;

    languageCache = langs.entrySet().iterator().next().getValue();
    if (languageCache == null)
      return NAMELESS_LANGUAGE_CACHE;
    return languageCache;
  }

  /**
   * Returns an empty Image when the item has no ids, otherwise an Image of the smallest id in
   * string order, so ["b2", "a7"] gives "a7". The sort works on the cached list itself, which
   * keeps the sorted order afterwards.
   */
  public Image getImageDto(String menuItemId) {
    List<String> ids = menuItemImages.get(menuItemId);
    if (Utilities.isEmptyCollection(ids)) {
      return new Image();
    }
    Collections.sort(ids);
    return new Image(ids.get(0));
  }

  public void setDiscountsAndMarkups(List<Discount> discounts) {
    discountsAndMarkups = discounts;
    if (discountsAndMarkups == null)
      discountsAndMarkups = new ArrayList<>();
  }

  /**
   * Returns the first discount whose discountVersionId equals versionId, or null when the list or
   * id is null or nothing matches; getDiscountById does the same on discountId.
   */
  public Discount getDiscountByVersionId(String versionId) {
    if (discountsAndMarkups != null && versionId != null)
      for (Discount discount : discountsAndMarkups)
        if (versionId.equals(discount.discountVersionId))
          return discount;
    return null;
  }

  public Discount getDiscountById(String discountId) {
    if (discountsAndMarkups != null && discountId != null)
      for (int i = 0; i < discountsAndMarkups.size(); i++) {
        final Discount discount = discountsAndMarkups.get(i);
        if (discountId.equals(discount.discountId))
          return discount;
      }
    return null;
  }

  /**
   * Returns the discounts that apply to menuItem, or all of them when it is null; with
   * metRuleItems true the markups are dropped from that result.
   */
  public List<Discount> getDiscounts(MenuItem menuItem, boolean metRuleItems) {
    List<Discount> d = getDiscountInternal(menuItem);
    if (!metRuleItems)
      return d;

    List<Discount> res = new ArrayList<>();
    for (Discount discount : d) {
      if (!discount.isMarkup)
        res.add(discount);
    }
    return res;
  }

  /**
   * Builds a new list on each call, so callers may change it without touching discountsAndMarkups;
   * a null discount list is replaced by an empty one on the cache.
   */
  private List<Discount> getDiscountInternal(MenuItem menuItem) {
    if (this.discountsAndMarkups == null)
      this.discountsAndMarkups = new ArrayList<>(0);

    ArrayList<Discount> discounts = new ArrayList<>();
    if (menuItem == null) {
      discounts.addAll(this.discountsAndMarkups);
      return discounts;
    }

    for (Discount discount : discountsAndMarkups) {
      // AllItems always applies, MenuCategories and MenuItems match on the item's categoryId or
      // menuItemId, and any other itemsType adds nothing.
      switch (discount.itemsType) {

        case AllItems:
          discounts.add(discount);
          break;
        case MenuCategories:
          if (discount.menuCategoryIds.contains(menuItem.categoryId))
            discounts.add(discount);
          break;
        case MenuItems:
          if (discount.menuItemIds.contains(menuItem.menuItemId))
            discounts.add(discount);
          break;
      }
    }
    return discounts;
  }

  /**
   * Returns the first coupon with this id, or null when none matches or coupons is null; each
   * stored coupon needs a non-null couponId.
   */
  public Coupon getCoupon(String couponId) {
    if (coupons == null)
      return null;
    int N = coupons.size();
    for (int i = 0; i < N; i++) {
      Coupon coupon = coupons.get(i);
      if (coupon.couponId.equals(couponId))
        return coupon;
    }
    return null;
  }

  /**
   * hasPromoCodes passes null as the text and hasPromoCode passes txt, so both rest on the same
   * helper method.
   */
  public boolean hasPromoCodes() {
    return MenuCacheTreeHelper.INSTANCE.hasPromoCodes(this, null);
  }

  public boolean hasPromoCode(String txt) {
    return MenuCacheTreeHelper.INSTANCE.hasPromoCodes(this, txt);
  }
}
