package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItemsFilter;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.hardware.escpos.EscPosSettings;
import com.ixtavex.ypos.terminal.hardware.models.KitchenPrinterPosition;
import com.ixtavex.ypos.terminal.star.StarPrinter;
import com.ixtavex.ypos.terminal.store.MenuItemSelection;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;
import com.ixtavex.ypos.terminal.selling.CheckoutTest;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;
import com.jalmetro.miami.testapp.apiadapter.star.StarPrinterHelper;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.EscPosNetworkPrinter;
import standin.StarNetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintingTest {

    /** The selected printers outlive the test: the next tests' payments would wait on their retry dialogs. */
    @After
    public void end() {
        HardwareRegister.selectPrinter(null);
        HardwareRegister.selectKitchenPrinter(null, KitchenPrinterPosition.values()[0]);
    }

    /** A take-out order paid in cash prints its receipt, with the store's details, on the selected ESC/POS printer. */
    @Test
    public void paidOrderPrintsItsReceipt() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            selectEscPosPrinter(device);
            Order order = newOrder(session);
            Screen.result(session.getTerminalModule().payCashOrder(order, null, new OrderPresenterState()));
            Screen.await(() -> device.cuts() >= 1);
            assertTrue(device.lines().toString(), showsTheReceipt(device.lines()));
        }
    }

    /** The Star printer picked as receipt printer prints a paid order's receipt at the first try, then the other documents. */
    @Test
    public void starPrinterPrintsThePaidOrdersReceipt() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        try (StarNetworkPrinter device = new StarNetworkPrinter()) {
            Context app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                    .putString(StarPrinterHelper.PORT_PREFERENCE, "TCP:127.0.0.1:" + device.port()).commit();
            HardwareRegister.selectPrinter(StarPrinter.Companion.getInstance());
            Order order = newOrder(session);
            Screen.result(session.getTerminalModule().payCashOrder(order, null, new OrderPresenterState()));
            Screen.await(() -> device.cuts() >= 1);
            assertTrue(device.lines().toString(), showsTheReceipt(device.lines()));
            printsTheOtherDocuments(session, device::lines);
        } finally {
            HardwareRegister.selectPrinter(null);
        }
    }

    /**
     * The order maker's Kitchen, tapped on a new order with two weighings of a by-weight item,
     * prints its kitchen ticket (a line of each weight, in its unit, no prices) on the ESC/POS
     * kitchen printer; the cash drawer screen's print of a drawer entry prints its X report; the
     * end of the shift prints its Z report.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void kitchenTicketAndXAndZReportsPrint() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            selectEscPosPrinter(device);
            HardwareRegister.selectKitchenPrinter(HardwareRegister.getPrinter(), KitchenPrinterPosition.values()[0]);
            ActivityController<OrderMakerActivity> screen = Robolectric.buildActivity(OrderMakerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    OrderMakerActivity.class).putExtra("EXTRA_NEW_ORDER_TYPE", JsonUtils.toJson(OrderType.TAKE_OUT))).setup();
            OrderMakerActivity maker = screen.get();
            OrderMakerTest.tap(maker.findViewById(R.id.menu_categories), "Food");
            for (String kg : new String[] {"0.420", "1.250"}) { // each weighing a line of its own
                OrderMakerTest.tap(maker.findViewById(R.id.menu_items), "Cheddar");
                // a tap within 300 ms of the last weighing shows its dialog 300 ms later: wait for it to show
                AlertDialog weight = Screen.await(() -> ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
                ((TextView) weight.findViewById(R.id.edit_text_amount)).setText(kg);
                weight.getButton(Dialog.BUTTON_POSITIVE).performClick();
                OrderMakerTest.waitFor(maker.findViewById(R.id.left_pane), "Cheddar, " + kg + " kg");
            }
            OrderMakerTest.tapOnScreen(maker.findViewById(R.id.fragment_bottom_panel), maker.getString(R.string.kitchen));
            Screen.await(() -> device.cuts() == 1);
            assertTrue(device.lines().toString(), device.lines().contains("1 x CHEDDAR 0.420Kg") && device.lines().contains("1 x CHEDDAR 1.250Kg"));
            screen.pause().stop().destroy();

            CashDrawerItem entry = PosBackend.await(ApiCallback.observe(() -> session.getCoreModule().getService()
                    .getPagedCashDrawerItems(CashDrawerItemsFilter.newInstance()))).value.results.get(0);
            session.getCashDrawerManager().print(entry);
            String terminalName = session.getCredentials().terminalInfo.name;
            Screen.await(() -> printed(device, terminalName) == 1 && device.cuts() == 2);

            AppSettings.setPrintZReportAfterShift(true);
            try {
                PosBackend.await(session.getCashDrawerManager().cashierOut(0.0));
                Screen.result(session.getShiftManager().endShift());
                Screen.await(() -> device.cuts() == 3);
                assertEquals(2, printed(device, terminalName));
            } finally {
                AppSettings.setPrintZReportAfterShift(false);
            }
        }
    }

    /** Whether the printed lines show the receipt of newOrder's order: the store, the espresso, the store's ending phrase. */
    static boolean showsTheReceipt(List<String> lines) {
        return printed(() -> lines, "Corner Cafe") > 0 && lines.stream().anyMatch(line -> line.startsWith("Espresso "))
                && printed(() -> lines, "Thank you!") > 0;
    }

    /** How many printed lines show the text alone. */
    private static long printed(EscPosNetworkPrinter device, String text) {
        return printed(device::lines, text);
    }

    private static long printed(Supplier<List<String>> lines, String text) {
        return lines.get().stream().filter(line -> line.trim().equals(text)).count();
    }

    /**
     * On the selected printer, picked as kitchen printer too, the app prints a kitchen ticket, a
     * delivery order's receipt, a drawer entry's X report and, ending the session's shift, its Z report.
     */
    static void printsTheOtherDocuments(PosSession session, Supplier<List<String>> lines) throws Exception {
        HardwareRegister.selectKitchenPrinter(HardwareRegister.getPrinter(), KitchenPrinterPosition.values()[0]);
        try {
            session.getPrintModule().printKitchenTicket(CheckoutTest.newOrder(session));
            Screen.await(() -> printed(lines, "1 x HAM SANDWICH") > 0);

            long endings = printed(lines, "Thank you!");
            Order delivery = PosBackend.await(session.getPaymentModule().createOrder(UUID.randomUUID().toString(), OrderType.DELIVERY,
                    session.getCredentials().storeInfo, OrderService.SaleMode.NORMAL));
            session.getPrintModule().printOrder(delivery, false, false, null);
            Screen.await(() -> printed(lines, "Thank you!") > endings);

            String terminalName = session.getCredentials().terminalInfo.name;
            long reports = printed(lines, terminalName);
            CashDrawerItem entry = PosBackend.await(ApiCallback.observe(() -> session.getCoreModule().getService()
                    .getPagedCashDrawerItems(CashDrawerItemsFilter.newInstance()))).value.results.get(0);
            session.getCashDrawerManager().print(entry);
            Screen.await(() -> printed(lines, terminalName) == reports + 1);

            AppSettings.setPrintZReportAfterShift(true);
            PosBackend.await(session.getCashDrawerManager().cashierOut(0.0));
            Screen.result(session.getShiftManager().endShift());
            Screen.await(() -> printed(lines, terminalName) == reports + 2);
        } finally {
            AppSettings.setPrintZReportAfterShift(false);
            HardwareRegister.selectKitchenPrinter(null, KitchenPrinterPosition.values()[0]);
        }
    }

    /** Picks a new ESC/POS printer as receipt printer and points it at the device. */
    public static void selectEscPosPrinter(EscPosNetworkPrinter device) {
        HardwareRegister.selectPrinter(escPosPlaceholder());
        EscPosSettings settings = AppSettings.getObjectSetting(HardwareRegister.getPrinter().getId() + "_settings", EscPosSettings.class);
        settings.hostname = "127.0.0.1";
        settings.port = device.port();
        Intent applied = new Intent().putExtra("EXTRA_ESC_POS_SETTINGS", JsonUtils.toJson(settings));
        HardwareRegister.onActivityResult(RequestCodes.ESC_POS_SETTINGS_REQUEST, Activity.RESULT_OK, null, applied);
    }

    /** A new take-out order on the server with an espresso (20% VAT), as the order screen holds it. */
    static Order newOrder(PosSession session) throws Exception {
        Store store = new Store();
        store.id = session.getCredentials().terminalInfo.storeId;
        MenuCacheTree menu = PosBackend.await(session.getMenuModule().getMenuTree(store.id));
        OrderService orders = session.getPaymentModule();
        Order order = PosBackend.await(orders.createOrder(UUID.randomUUID().toString(), OrderType.TAKE_OUT, store, OrderService.SaleMode.NORMAL));
        OrderItem item = OrderItem.from(MenuItemSelection.createFromItem(menu.menuItems.get("item-espresso")));
        item.orderId = order.orderId;
        item.quantity = 1;
        PosBackend.await(orders.addOrderItem(item, order, 0));
        order.orderItems = java.util.Collections.singletonList(item);
        return order;
    }

    private static HardwareDevice escPosPlaceholder() {
        for (HardwareDevice device : HardwareRegister.getPrinters()) {
            if (device.getId().equals("ESCPOS_PLACEHOLDER")) return device;
        }
        throw new AssertionError("no ESC/POS printer");
    }
}
