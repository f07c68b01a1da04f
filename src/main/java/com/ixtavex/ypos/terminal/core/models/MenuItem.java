/*
 * Menu item prepared for display and ordering. The cache constructor copies the cached record,
 * then adds the primary image and image list, localized name and description, modifiers, modifier
 * groups, taxes and version ids from MenuCache. fromCategory builds the items for one category and
 * fills in a missing course. The lookup methods search the modifier trees by id, and
 * isExcludedFromPromo reads a flag from bitSettings.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.AppUpdateLauncher;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCategoryCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuItemCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuItemType;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.RecipeItemCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.TaxCache;
import com.ixtavex.ypos.terminal.store.model.ModifierGroupItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MenuItem extends RecipeItemCache {

  public String menuItemId;

  public String categoryId;

  public Image image;

  public List<Image> images;

  public String name;

  public String description;

  public BigDecimal priceWithPromo;

  public List<RelatedModifier> relatedModifiers;

  public List<ModifierGroupItem> modifierGroups;

  public List<TaxCache> taxes;

  public String sku;

  public String upc;

  public MenuItemType type;

  public String menuItemVersionId;

  public VersionIds menuItemVersionIds;

  public transient List<ProductSetMenuItem> productSet;

  public int course;

  public int bitKitchenPrinters;

  public int quantity;

  /**
   * Bit in bitSettings tested by isExcludedFromPromo.
   */
  public static final int IS_EXCLUDED_FROM_PROMO = 1;

  public int bitSettings;

  public MenuItem() {
  }

  public MenuItem(MenuItemCache menuItemCache, MenuCache menuCache) {
    super(menuItemCache);
    menuItemId = menuItemCache.menuItemId;
    menuItemVersionId = menuItemCache.menuItemVersionId;
    categoryId = menuItemCache.menuCategoryId;
    // Starts equal to the inherited price, with no promotion applied here.
    priceWithPromo = price;
    course = menuItemCache.course;
    bitKitchenPrinters = menuItemCache.bitKitchenPrinters;
    bitSettings = menuItemCache.bitSettings;

    List<String> images = menuCache.menuItemImages.get(menuItemCache.menuItemId);
    if (imageId != null) {
      image = new Image(imageId);
    }
    this.images = new ArrayList<>();
    if (!Utilities.isEmptyCollection(images)) {
      // Sorted in place, so the list held in menuCache.menuItemImages is reordered too. If no
      // imageId is set, the first id in sorted order becomes the primary image.
      Collections.sort(images);
      for (String imageId1 : images) {
        this.images.add(new Image(imageId1));
      }
      if (imageId == null) {
        image = this.images.get(0);
      }
    }

    LanguageCache nameDescriptionPair = menuCache.getNameDescriptionPair(menuItemCache.menuItemId);
    name = nameDescriptionPair.name;
    description = nameDescriptionPair.description;

    relatedModifiers = RelatedModifier.from(menuCache, menuItemCache.menuItemId);
    modifierGroups = ModifierGroupItem.buildModifierGroups(menuCache, menuItemCache.menuItemId);
    taxes = menuCache.menuItem2TaxesMap.get(menuItemId);
    // Missing tax entries become an empty list, so callers can iterate without a null check.
    if (taxes == null) {
      taxes = Collections.emptyList();
    }

    sku = menuItemCache.sku;
    upc = menuItemCache.upc;
    type = menuItemCache.type;

    menuItemVersionIds = new VersionIds(menuItemVersionId, nameDescriptionPair.recipeItemsLanguageVersionId,
        priceListItemVersionId);
  }

  /**
   * Expects both lists to be non-null, as the cache constructor sets them; the no-argument
   * constructor leaves them null.
   */
  public boolean hasModifiers() {
    return !relatedModifiers.isEmpty() || !modifierGroups.isEmpty();
  }

  /**
   * Searches breadth-first: poll takes from the head and children go to the tail, so the first
   * match in level order is returned. Gives null when nothing matches or relatedModifiers is null.
   */
  public RelatedModifier findRelatedModifier(String relatedModifierId) {
    LinkedList<RelatedModifier> stack = new LinkedList<>();
    if (relatedModifiers != null) {
      stack.addAll(relatedModifiers);
    }
    while (!stack.isEmpty()) {
      RelatedModifier modifier = stack.poll();
      if (modifier.relatedModifierId.equals(relatedModifierId)) {
        return modifier;
      }
      if (modifier.children != null) {
        stack.addAll(modifier.children);
      }
    }
    return null;
  }

  @Override
  protected String getName() {
    return name;
  }

  /**
   * Scans every cached item for the category's id. Course falls back to the category's course when
   * the item's is invalid, then to 1 if that is invalid too.
   */
  public static List<MenuItem> fromCategory(MenuCache menuCache, MenuCategoryCache category) {
    List<MenuItem> result = new ArrayList<>();

    for (MenuItemCache menuItemCache : menuCache.menuItems.values()) {
      if (menuItemCache.menuCategoryId.equals(category.categoryId)) {
        MenuItem item = new MenuItem(menuItemCache, menuCache);
        // If course still not assigned use category assigned
        if (!AppUpdateLauncher.isValidCourse(item.course)) {
          item.course = AppUpdateLauncher.isValidCourse(Integer.valueOf(category.course)) ? category.course : 1;
        }
        result.add(item);
      }
    }

    return result;
  }

  /**
   * For example, bitSettings 3 gives 3 & 1 = 1, so the item is excluded.
   */
  public boolean isExcludedFromPromo() {
    return (bitSettings & IS_EXCLUDED_FROM_PROMO) > 0;
  }

  /**
   * Looks only at the direct children of each modifier group and returns the first with a matching
   * id, or null.
   */
  public CommonModifier findCommonModifier(String modifierId) {
    if (modifierGroups == null) {
      return null;
    }
    
    for (ModifierGroupItem mod : modifierGroups) {
      if (mod.children != null) {
        for (CommonModifier common : mod.children) {
          if (common.modifierId.equals(modifierId)) {
            return common;
          }
        }
      }
    }

    return null;
  }
}
