/*
 * Drives a fiscal register through HardwareRegister under Robolectric and reads what it printed
 * from Fptr.fiscalDocuments, a shared list of document lines. The count taken before each test
 * lets documents(before) show only the lines printed during that test. One test picks and
 * configures the register on the settings screen in the Russian region, then does a cash in, a
 * cash out and the end of the shift. The other selects the register in code, pays an order and
 * checks the receipt's positions. After each test the fiscal device is cleared and the default
 * endpoint restored.
 */
package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.atol.drivers.fptr.Fptr;
import com.ixtavex.ypos.terminal.core.AgreementUrls;
import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.atol.AtolFiscalPrinter;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.selling.CheckoutTest;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AtolFiscalPrinterTest {

    /** The register's documents since the test began. */
    private int before;

    @Before
    public void bluetoothAllowed() {
        // Bluetooth permissions are granted before anything touches the register.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
        // The number of lines already in the shared list. If earlier tests left 4 lines,
        // documents(4) starts at this test's first line.
        before = Fptr.fiscalDocuments.size();
    }

    /** Deselects the register and goes back to the test region. */
    @After
    public void deselect() throws Exception {
        HardwareRegister.selectFiscalDevice(null);
        PosBackend.select();
    }

    private static List<String> documents(int from) {
        // A view over the shared list from index from to its current end, so each call also sees
        // lines added since the last one.
        return Fptr.fiscalDocuments.subList(from, Fptr.fiscalDocuments.size());
    }

    /** The driver's settings screen hands back the device settings: the app keeps them. */
    private static void configureDriver() {
        // The same result the driver's settings screen returns. It is handed to the register with
        // the settings request code, and no screen is involved.
        Intent settings = new Intent().putExtra("ECR_DEVICE_SETTINGS", "<settings><value name=\"BaudRate\">115200</value></settings>");
        HardwareRegister.onActivityResult(AtolFiscalPrinter.REQUEST_CODE_SETTINGS, Activity.RESULT_OK, null, settings);
    }

    /**
     * In the Russian region the Atol register picked as fiscal printer on the hardware screen and
     * configured there (the driver's settings screen hands back the device settings) prints the fiscal documents of a cash in and a cash out, and its Z report at the
     * end of the shift.
     */
    @Test
    public void fiscalCashInCashOutAndZReport() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        ServerEndpoints.Endpoint here = ServerEndpoints.getSelected();
        // Keeps the current endpoint's server URLs and replaces only the region fields.
        ServerEndpoints.setSelected(new ServerEndpoints.Endpoint(0, R.string.russia, here.authUrl, here.orderUrl, here.terminalUrl,
                here.kitchenUrl, here.imageUrl, here.apiVersion, "7", "RU", "Санкт-Петербург", AgreementUrls.vendorRu));
        SimpleFragmentActivity settings = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
        RecyclerView list = settings.findViewById(R.id.settings_recycler_view);
        // Tapping the fiscal printer row opens its choices, and the register is then picked by its
        // listed name.
        Screen.tapRow(list, settings.getString(R.string.fiscal_printer), null);
        Screen.pick("Атол");
        // Once a device is chosen, its row offers the configure item, which leads on to the driver
        // configuration.
        Screen.tapRow(list, settings.getString(R.string.fiscal_printer), settings.getString(R.string.configure));
        Screen.pick(settings.getString(R.string.configure_driver));
        // Configuring starts the driver's settings screen for a result. The reply below carries a
        // baud rate of 115200 as its settings.
        Intent driverSettings = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(driverSettings, Activity.RESULT_OK,
                new Intent().putExtra("ECR_DEVICE_SETTINGS", "<settings><value name=\"BaudRate\">115200</value></settings>"));

        Screen.result(session.getCashDrawerManager().cashIn(5.0, null));
        CashDrawerInfo[] drawer = new CashDrawerInfo[1];
        // The one-slot array lets the lambda keep the latest drawer state.
        session.getCashDrawerManager().drawerInfoStream().subscribe(info -> drawer[0] = info);
        // Waits until the balance covers the 2.0 that is about to be taken out.
        Screen.await(() -> drawer[0] != null && drawer[0].balance.compareTo(new BigDecimal(2)) >= 0);
        Screen.result(session.getCashDrawerManager().cashOut(2.0, null));
        Screen.await(() -> documents(before).contains("cash out 2.0"));
        // Cash in was printed earlier, so it is checked once the cash out line is seen.
        assertTrue(documents(before).contains("cash in 5.0"));

        // The cashier leaves with 0.0 before the shift is ended.
        PosBackend.await(session.getCashDrawerManager().cashierOut(0.0));
        Screen.result(session.getShiftManager().endShift());
        Screen.await(() -> documents(before).contains("z report"));
    }

    /**
     * A paid order prints its fiscal receipt, a sale with its positions, on the Atol register: an item made tax exempt, and
     * the soup at the register's 10 % rate.
     */
    @Test
    public void paidOrderPrintsItsFiscalReceipt() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        // The receipt printer is cleared and the register selected in code, skipping the settings
        // screen.
        HardwareRegister.selectPrinter(null);
        HardwareRegister.selectFiscalDevice(new AtolFiscalPrinter());
        configureDriver();
        Order order = CheckoutTest.newOrder(session);
        PosBackend.await(session.getPaymentModule().voidOrderItems(order.orderId, Collections.singletonList(order.orderItems.get(0).orderItemId), true));
        OrderItem soup = new OrderItem();
        soup.orderItemId = UUID.randomUUID().toString();
        soup.orderId = order.orderId;
        soup.menuItemId = "item-soup";
        soup.quantity = 1;
        // A price set on the line itself. With the register's 10 %, 7.50 × 1.10 = 8.25, the soup
        // position expected below.
        soup.userSpecifiedPrice = new BigDecimal("7.50");
        PosBackend.await(session.getPaymentModule().addOrderItem(soup, order, 0));
        // Reloads the order so the payment sees the added soup.
        order = PosBackend.await(session.getOrderModule().loadOrderWithDetails(order));
        Screen.result(session.getTerminalModule().payCashOrder(order, null, new OrderPresenterState()));
        // Waits for the sale receipt's line before checking its positions.
        Screen.await(() -> documents(before).stream().anyMatch(line -> line.startsWith("sale check")));
        assertTrue(documents(before).toString(), documents(before).contains("position Ham sandwich 5.0 x 1.0"));
        assertTrue(documents(before).toString(), documents(before).contains("position Soup of the day 8.25 x 1.0"));
    }
}
