/*
 * Builds display menu categories from the cached menu. allFrom creates one category for each
 * cached category and fills it with MenuItem.fromCategory, sorted by RecipeItemCache.COMPARATOR.
 * The category name comes from the cache's localized name lookup, and tenantId is left null.
 * COMPARATOR then orders categories by displayOrder.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCategoryCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.RecipeItemCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MenuCategory {
  public String id;

  public String name;

  public Image image;

  public List<MenuItem> menuItems;

  public String tenantId;

  public int displayOrder;

  public String parentId;

  public boolean isGroup;

  public MenuCategory(String id, String name, Image image, List<MenuItem> menuItems, String tenantId,
                      int displayOrder, String parentId, boolean isGroup) {
    this.id = id;
    this.name = name;
    this.image = image;
    this.menuItems = menuItems;
    this.tenantId = tenantId;
    this.displayOrder = displayOrder;
    this.parentId = parentId;
    this.isGroup = isGroup;
  }

  /**
   * Results follow the iteration order of menuCategories.values(), not displayOrder; sort with
   * COMPARATOR when order matters. Each category rescans every menu item, so cost grows with
   * categories times items.
   */
  public static List<MenuCategory> allFrom(MenuCache menuCache) {
    List<MenuCategory> result = new ArrayList<>();

    for (MenuCategoryCache category : menuCache.menuCategories.values()) {
      List<MenuItem> items = MenuItem.fromCategory(menuCache, category);
      Collections.sort(items, RecipeItemCache.COMPARATOR);
      result.add(new MenuCategory(

          category.categoryId,
          menuCache.getNameDescriptionPair(category.categoryId).name,
          new Image(category.imageId),
          items,
          null,
          category.displayOrder,
          category.parentId,
          category.isGroup
      ));
    }

    return result;
  }

  /**
   * Ascending displayOrder: 2 against 5 gives -3, so 2 comes first.
   */
  public static final Comparator<? super MenuCategory> COMPARATOR = (x, y) ->
      x.displayOrder - y.displayOrder;
}
