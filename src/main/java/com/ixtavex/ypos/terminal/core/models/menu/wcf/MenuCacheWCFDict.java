/*
 * Converts the menu payload, where dictionaries arrive as lists of WCFDictEntry key/value pairs,
 * into a MenuCache. toMenuCache turns each entry list into a map with WCFDictEntry.dictToMap,
 * copies link lists and settings across, converts coupon dates, and defaults and cleans tender
 * settings. The result has no lookup maps until MenuCache.toTree fills them.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.Availability;
import com.ixtavex.ypos.terminal.core.models.LanguageCache;
import com.ixtavex.ypos.terminal.core.models.menu.Coupon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MenuCacheWCFDict {
  public List<WCFDictEntry<String, MenuCategoryCache>> menuCategories;
  public List<WCFDictEntry<String, List<String>>> menuItemImages;
  public List<WCFDictEntry<String, ModifierGroupsCache>> modifierGroups;
  public List<WCFDictEntry<String, Availability>> availabilities;
  public List<WCFDictEntry<String, List<WCFDictEntry<String, LanguageCache>>>> language;
  public List<TenderSettings> tenders;
  public List<PriceList> priceLists;
  public List<WCFDictEntry<String, RelatedModifiersCache>> relatedModifiers;
  public List<MenuItem2AvailabilityCache> menuItem2Availability;
  public List<ModifierGroup2MenuItemCache> modifierGroup2MenuItem;
  public List<Coupon> coupons;
  public List<MenuCategory2AvailabilityCache> menuCategory2Availability;
  public List<WCFDictEntry<String, CommonModifierCache>> commonModifiers;
  public List<WCFDictEntry<String, MenuItemCache>> menuItems;
  public List<WCFDictEntry<String, TaxCache>> taxes;
  public List<MenuItem2TaxCache> menuItem2Taxes;
  public String storeId;
  public boolean priceIncludesTax;
  public String priceListId;
  /**
   * Gson accepts either key; with neither present the field keeps its initial true, since Gson
   * builds the object through its implicit no-argument constructor.
   */
  @SerializedName(value = "AllowSalesWithInventoryLack", alternate = {"AllowInventorySales"})
  public boolean allowSalesWithInventoryLack = true;

  public MenuCache toMenuCache() {
    MenuCache menuCache = new MenuCache();
    // Each call makes a new random id, so converting the same payload twice gives two different
    // localIds.
    menuCache.localId = UUID.randomUUID().toString();
    menuCache.menuCategories = WCFDictEntry.dictToMap(menuCategories);
    menuCache.menuItemImages = WCFDictEntry.dictToMap(menuItemImages);

    // Language data has two levels, language code outside and item id inside, and both levels are
    // converted to maps here.
    Map<String, List<WCFDictEntry<String, LanguageCache>>> languageMap = WCFDictEntry.dictToMap(language);
    Map<String, Map<String, LanguageCache>> localLanguageCache = new HashMap<>();
    for (Map.Entry<String, List<WCFDictEntry<String, LanguageCache>>> kvp : languageMap.entrySet()) {
      List<WCFDictEntry<String, LanguageCache>> cv = kvp.getValue();
      localLanguageCache.put(kvp.getKey(), WCFDictEntry.dictToMap(cv));
    }
    menuCache.language = localLanguageCache;

    final MenuCacheTreeHelper helper = MenuCacheTreeHelper.INSTANCE;
    // The display-order pass works on the entry list before it becomes the menuItems map.
    helper.overwriteDisplayOrder(menuItems);
    // Link lists are passed by reference with no null default, while MenuCache.fillMaps later
    // loops over them and needs them non-null.
    menuCache.menuCategory2Availability = menuCategory2Availability;
    menuCache.availabilities = WCFDictEntry.dictToMap(availabilities);
    menuCache.menuItems = WCFDictEntry.dictToMap(menuItems);
    menuCache.menuItem2Availability = menuItem2Availability;

    menuCache.modifierGroups = WCFDictEntry.dictToMap(modifierGroups);
    menuCache.modifierGroup2MenuItem = modifierGroup2MenuItem;
    menuCache.commonModifiers = WCFDictEntry.dictToMap(commonModifiers);
    menuCache.relatedModifiers = WCFDictEntry.dictToMap(relatedModifiers);

    menuCache.taxes = WCFDictEntry.dictToMap(taxes);
    menuCache.menuItem2Taxes = menuItem2Taxes;

    // Coupons are changed in place and the same list, possibly null, is stored.
    menuCache.coupons = fixCoupons(coupons);
    menuCache.tenders = Utilities.firstNonNull(tenders, new ArrayList<TenderSettings>(0));
    menuCache.priceLists = Utilities.firstNonNull(priceLists, new ArrayList<PriceList>(0));
    // Cleaning runs on the list already stored in the cache, so tenders removed here are gone from
    // the cache too.
    cleanTenders(menuCache.tenders);
    menuCache.storeId = storeId;
    menuCache.priceIncludesTax = priceIncludesTax;
    menuCache.allowSalesWithInventoryLack = allowSalesWithInventoryLack;
    menuCache.priceListId = priceListId;
    return menuCache;
  }

  private List<Coupon> fixCoupons(List<Coupon> coupons) {
    if (coupons != null)
      for (Coupon coupon : coupons) {
        coupon.fix();
      }
    return coupons;
  }

  /**
   * Invalid charges are gathered first and removed after the loop, because removing inside the
   * for-each would throw ConcurrentModificationException; ExtraCharge does not override equals, so
   * removeAll drops exactly those instances. Each one is logged with its tenderId.
   */
  private void cleanCharges(List<ExtraCharge> extraCharges) {
    List<ExtraCharge> extraChargesRemove = new ArrayList<>(0);
    for (ExtraCharge extraCharge : extraCharges) {
      if (extraCharge.isInvalid()) {
        AppLogger.logException(new PosFailThrowable("Missing tenderType for extra charge " + extraCharge.tenderId));
        extraChargesRemove.add(extraCharge);
      }
    }
    extraCharges.removeAll(extraChargesRemove);
  }

  /**
   * Drops tender settings without a tenderType, with no log, and for the rest turns null
   * surcharge, surcharge-tax and service-fee lists into empty ones before cleanCharges loops over
   * them.
   */
  private void cleanTenders(List<TenderSettings> tenderSettingsList) {
    List<TenderSettings> tenderSettingsRemove = new ArrayList<>(0);
    for (TenderSettings tenderSettings : tenderSettingsList) {
      if (tenderSettings.tenderType == null) {
        tenderSettingsRemove.add(tenderSettings);
        continue;
      }
      tenderSettings.surcharges = Utilities.firstNonNull(tenderSettings.surcharges, new ArrayList<ExtraCharge>(0));
      tenderSettings.surchargeTaxesIds = Utilities.firstNonNull(tenderSettings.surchargeTaxesIds, new ArrayList<String>(0));
      tenderSettings.serviceFees = Utilities.firstNonNull(tenderSettings.serviceFees, new ArrayList<ExtraCharge>(0));
      cleanCharges(tenderSettings.surcharges);
      cleanCharges(tenderSettings.serviceFees);

    }
    tenderSettingsList.removeAll(tenderSettingsRemove);
  }
}
