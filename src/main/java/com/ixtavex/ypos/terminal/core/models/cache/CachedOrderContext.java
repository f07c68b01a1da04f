/*
 * Bundles a cached order with the menu cache tree, the menu item and the current employee, so
 * order logic, ReceiptBuilder and OfflineCalculator all receive them in one argument.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;

public class CachedOrderContext {
    public final CachedOrder order;
    public final MenuCacheTree menuCacheTree;
    public final MenuItem menuItem;
    /**
     * Unlike the other fields it can be reassigned; onTryProcess reads it for the refund
     * permission check.
     */
    public Employee currentEmployee;

    public CachedOrderContext(CachedOrder order, MenuCacheTree menuCacheTree, MenuItem menuItem, Employee currentEmployee) {
        this.order = order;
        this.menuCacheTree = menuCacheTree;
        this.menuItem = menuItem;
        this.currentEmployee = currentEmployee;
    }

    public static CachedOrderContext notFound() {
        // Every field is null, so callers must check the fields before using the context.
        return new CachedOrderContext(null, null, null, null);
    }

    /**
     * Keeps the menu data and the employee but points at another order.
     */
    public CachedOrderContext copy(CachedOrder newOrder) {
        return new CachedOrderContext(newOrder, menuCacheTree, menuItem, currentEmployee);
    }
}
