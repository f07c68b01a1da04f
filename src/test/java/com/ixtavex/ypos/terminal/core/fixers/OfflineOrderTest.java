/*
 * Builds a take-out order with OrderRepositoryLocal directly and adds one menu item with quantity
 * 2. It then reads the calculated order back from the repository's cached orders, not from a
 * server answer. The sum is checked only against a lower bound: it must not fall below twice the
 * item's menu price.
 */
package com.ixtavex.ypos.terminal.core.fixers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.store.MenuItemSelection;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * The local order service (PosSession's order service when FeatureFlags.useLocalOrderService is on): a basic
 * sale made on the terminal, its item priced from the menu's price list by the offline calculator.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineOrderTest {
    @Test
    public void basicSaleIsCalculatedLocally() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        Store store = new Store();
        store.id = session.getCredentials().terminalInfo.storeId;
        // The menu tree is loaded through the cache module before any order exists.
        MenuCacheTree menu = PosBackend.await(session.getCacheModule().getMenuTree(store.id));
        OrderRepositoryLocal local = new OrderRepositoryLocal(session);
        // Each run makes a new order under a fresh random id.
        Order order = PosBackend.await(local.createOrder(UUID.randomUUID().toString(), OrderType.TAKE_OUT, store, OrderService.SaleMode.BASIC_SALE));
        MenuItem menuItem = menu.menuItems.values().iterator().next();
        OrderItem item = OrderItem.from(MenuItemSelection.createFromItem(menuItem));
        item.orderId = order.orderId;
        // Quantity 2 makes the minimum expected sum twice the menu price.
        item.quantity = 2;
        PosBackend.await(local.updateOrderItem(item, order, false));
        // The calculated order is looked up in the repository's cached orders by the order id.
        Order calculated = local.getCachedOrders().get(order.orderId).order;
        assertEquals(1, calculated.orderItems.size());
        // For a price of 3.50 the bound is 7.00, and any sum at or above it passes.
        BigDecimal twice = menuItem.price.multiply(BigDecimal.valueOf(2));
        assertTrue(calculated.getCalculatedSum() + " < " + twice, calculated.getCalculatedSum().compareTo(twice) >= 0);
    }
}
