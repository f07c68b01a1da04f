package com.ixtavex.ypos.terminal.core.fixers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        String cached = AppSettings.getStringSetting("CACHED_MENU_TREE" + storeId, null);
        assertNotNull(cached);

        // a changed cache shows that the next start reads it rather than the server
        AppSettings.setStringSetting("CACHED_MENU_TREE" + storeId, cached.replace("\"" + item + "\"", "\"Cached " + item + "\""));
        MenuCacheTree again = PosBackend.await(new MenuRepository(session).getMenuTree(storeId));
        boolean found = false;
        for (MenuItem each : again.menuItems.values()) found |= ("Cached " + item).equals(each.name);
        assertTrue(found);
    }
}
