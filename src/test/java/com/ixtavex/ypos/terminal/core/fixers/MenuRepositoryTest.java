/*
 * Two tests of the store menu. The first downloads the menu tree and finds its JSON in the
 * settings. It then edits an item's name there and shows that a new MenuRepository returns the
 * edited name. The second checks that raising an order line's quantity lowers the menu item's
 * available amount by the quantity added.
 */
package com.ixtavex.ypos.terminal.core.fixers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.store.MenuItemSelection;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The store's menu: downloaded once, kept under the store's cache key, read from there by the next start. */
@RunWith(RobolectricTestRunner.class)
public class MenuRepositoryTest {
    @Test
    public void downloadedMenuIsCachedAndTheNextStartReadsTheCache() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        String storeId = session.getCredentials().terminalInfo.storeId;
        MenuCacheTree menu = PosBackend.await(session.getCacheModule().getMenuTree(storeId));
        assertFalse(menu.menuItems.isEmpty());
        String item = menu.menuItems.values().iterator().next().name;
        // The key is the fixed prefix joined directly to the store id: store s1 gives
        // CACHED_MENU_TREEs1.
        String cached = AppSettings.getStringSetting("CACHED_MENU_TREE" + storeId, null);
        assertNotNull(cached);

        // a changed cache shows that the next start reads it rather than the server
        AppSettings.setStringSetting("CACHED_MENU_TREE" + storeId, cached.replace("\"" + item + "\"", "\"Cached " + item + "\""));
        // The replace above changes every quoted value equal to the name, turning "Soup" into
        // "Cached Soup". A fresh repository must then read that edited name back.
        MenuCacheTree again = PosBackend.await(new MenuRepository(session).getMenuTree(storeId));
        boolean found = false;
        // The |= keeps found true once any item carries the edited name.
        for (MenuItem each : again.menuItems.values()) found |= ("Cached " + item).equals(each.name);
        assertTrue(found);
    }

    @Test
    public void raisingALinesQuantityTakesTheDifferenceFromTheStock() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        Order order = new Order();
        order.storeId = session.getCredentials().terminalInfo.storeId;
        MenuCacheTree menu = PosBackend.await(session.getCacheModule().getMenuTree(order.storeId));
        // a store that sells only what is in stock; the item has 100 in stock
        menu.menuCache.allowSalesWithInventoryLack = false;
        MenuItem menuItem = null;
        // Keeps the last item whose available amount is set; items with a null amount are skipped.
        for (MenuItem each : menu.menuItems.values()) if (each.availableAmount != null) menuItem = each;
        BigDecimal before = menuItem.availableAmount;
        OrderItem line = OrderItem.from(MenuItemSelection.createFromItem(menuItem));
        // the line's quantity goes from 1 to 3
        session.getCacheModule().adjustAvailableAmount(line, order, 3);
        // Waits up to 10 s for the amount to change. On timeout the loop simply ends, and the
        // assertion below reports the unchanged amount.
        for (long end = System.currentTimeMillis() + 10_000; before.equals(menuItem.availableAmount) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Going from 1 to 3 takes 2, so 100 becomes 98. compareTo ignores BigDecimal scale, so 98
        // and 98.00 both pass.
        assertEquals(0, before.subtract(BigDecimal.valueOf(2)).compareTo(menuItem.availableAmount));
    }
}
