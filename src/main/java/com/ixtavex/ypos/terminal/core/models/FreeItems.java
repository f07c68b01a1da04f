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
}
