package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.hardware.escpos.EscPosSettings;
import com.ixtavex.ypos.terminal.store.MenuItemSelection;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EscPosNetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintingTest {

    /** A take-out order paid in cash prints its receipt on the selected ESC/POS printer. */
    @Test
    public void paidOrderPrintsItsReceipt() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            HardwareRegister.selectPrinter(escPosPlaceholder());
            EscPosSettings settings = AppSettings.getObjectSetting(HardwareRegister.getPrinter().getId() + "_settings", EscPosSettings.class);
            settings.hostname = "127.0.0.1";
            settings.port = device.port();
            Intent applied = new Intent().putExtra("EXTRA_ESC_POS_SETTINGS", JsonUtils.toJson(settings));
            HardwareRegister.onActivityResult(RequestCodes.ESC_POS_SETTINGS_REQUEST, Activity.RESULT_OK, null, applied);

            Store store = new Store();
            store.id = session.getCredentials().terminalInfo.storeId;
            MenuCacheTree menu = PosBackend.await(session.getMenuModule().getMenuTree(store.id));
            OrderService orders = session.getPaymentModule();
            Order order = PosBackend.await(orders.createOrder(UUID.randomUUID().toString(), OrderType.TAKE_OUT, store, OrderService.SaleMode.NORMAL));
            OrderItem item = OrderItem.from(MenuItemSelection.createFromItem(menu.menuItems.values().iterator().next()));
            item.orderId = order.orderId;
            item.quantity = 1;
            PosBackend.await(orders.addOrderItem(item, order, 0));
            Screen.result(session.getTerminalModule().payCashOrder(order, null, new OrderPresenterState()));
            Screen.await(() -> device.cuts() >= 1);
            assertTrue(device.lines().toString(), device.lines().contains("#" + order.number));
        }
    }

    private static HardwareDevice escPosPlaceholder() {
        for (HardwareDevice device : HardwareRegister.getPrinters()) {
            if (device.getId().equals("ESCPOS_PLACEHOLDER")) return device;
        }
        throw new AssertionError("no ESC/POS printer");
    }
}
