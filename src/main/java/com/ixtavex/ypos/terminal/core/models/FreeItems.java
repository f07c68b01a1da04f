package com.ixtavex.ypos.terminal.core.models;

import java.util.List;

/**
 * A promotion's free items offered on an order: the menu items and categories to choose from, and
 * how many may be added.
 */
public class FreeItems {
    public List<String> menuItemsIds;
    public List<String> menuCategoriesIds;
    public int maxQuantityToAdd;

    public FreeItems() {
    }

    /** From the offline calculator's answer; a null list stays null, a null quantity reads as 0. */
    public FreeItems(NativeOrderOut.NativeAvailableFreeItem nativeItem) {
        this.menuItemsIds = nativeItem.menu_item_ids;
        this.menuCategoriesIds = nativeItem.menu_categories_ids;
        this.maxQuantityToAdd = nativeItem.max_quantity_to_add != null ? nativeItem.max_quantity_to_add : 0;
    }
}
