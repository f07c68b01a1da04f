package com.ixtavex.ypos.terminal.kitchen;

import static com.ixtavex.ypos.terminal.PosBackend.await;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.KitchenOrder;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.ReadyStatus;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrintingTest;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.kitchen.adapters.KitchenOrdersAdapter;
import com.ixtavex.ypos.terminal.kitchen.fragments.KitchenFragment;
import com.ixtavex.ypos.terminal.kitchen.services.KitchenService;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.selling.CheckoutTest;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.EscPosNetworkPrinter;

/**
 * The kitchen display on a kitchen terminal: MainActivity shows KitchenFragment, whose list gets the
 * orders from KitchenService; a tap on an item's status control changes it on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class KitchenDisplayTest {
    private ServiceController<KitchenService> service;

    @After
    public void notKitchen() throws Exception {
        if (service != null) service.destroy();
        setKitchen(null);
        Clock.setServerTime(System.currentTimeMillis());
        HardwareRegister.selectPrinter(null);
    }

    /** A kitchen build's flag (BuildFlags.isKitchen reads "prod", so a test sets its cached value). */
    static void setKitchen(Boolean kitchen) throws Exception {
        Field cache = BuildFlags.class.getDeclaredField("kitchenCache");
        cache.setAccessible(true);
        cache.set(null, kitchen);
    }

    static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.get(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** The list row showing the order's number, scrolling the list to it. */
    static View row(RecyclerView list, Order order) {
        if (list == null || list.getAdapter() == null) return null;
        String number = list.getResources().getString(R.string.number_template, Integer.toString(order.number));
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1280, 700);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.order_number_label);
                if (label != null && number.contentEquals(label.getText())) return list.getChildAt(i);
            }
        }
        return null;
    }

    MainActivity startKitchen() throws Exception {
        setKitchen(true);
        service = Robolectric.buildService(KitchenService.class).create().startCommand(0, 1);
        return PosBackend.open(null).get(); // ended by the next login: a screen left resumed keeps observing the cashier state
    }

    @Test
    public void anItemMarkedDoneIsDoneOnTheServer() throws Exception {
        MainActivity main = kitchenWithANewOrder(() -> { });
        assertTrue(main.getCurrentFragment() instanceof KitchenFragment);
        row(orders(main), order).performClick();
        RecyclerView items = main.findViewById(R.id.right_pane).findViewById(R.id.recycler_view);
        waitFor(() -> items.getChildCount() == 1);
        items.getChildAt(0).findViewById(R.id.done_button).performClick();
        waitForDoneOnTheServer();
    }

    /** The orders list of the kitchen screen shown (a new KitchenFragment after a layout change). */
    static RecyclerView orders(MainActivity main) {
        View shown = main.getCurrentFragment() instanceof KitchenFragment ? main.getCurrentFragment().getView() : null;
        return shown == null ? null : shown.findViewById(R.id.recycler_view);
    }

    private PosSession session;
    private Order order;

    /** Signs in, makes a new order and starts the kitchen display after the set-up given; returns once the order shows in its list. */
    private MainActivity kitchenWithANewOrder(Runnable beforeStart) throws Exception {
        session = PosBackend.login("manager", "manager1");
        order = CheckoutTest.newOrder(session);
        beforeStart.run();
        MainActivity main = startKitchen();
        waitFor(() -> row(orders(main), order) != null);
        return main;
    }

    /** Waits until the server has the order's (first) item done. */
    private void waitForDoneOnTheServer() throws InterruptedException {
        waitFor(() -> {
            try {
                KitchenOrder kitchenOrder = await(session.getInvoiceModule().getKitchenOrders(java.util.Collections.singleton(order.orderId))).get(0);
                return kitchenOrder.orderItems.get(0).orderItemStatus == ReadyStatus.DONE;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Taps the switch of the settings row showing the label. */
    static void toggle(RecyclerView settings, String label) throws InterruptedException {
        ((View) OrderMakerTest.waitFor(settings, label).getParent()).findViewById(R.id.common_li_switch).performClick();
    }

    /** The kitchen settings, opened from the order pane's More dialog (each looked up in the dialog holding it: another may have come last). */
    static RecyclerView settings(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.right_pane).findViewById(R.id.options).performClick();
        Screen.dialogHolding(R.id.settings_button).findViewById(R.id.settings_button).performClick();
        return Screen.dialogHolding(R.id.settings_recycler_view).findViewById(R.id.settings_recycler_view);
    }

    @Test
    public void ordersAsCardsWithTheirItemsAndDoneCompletesTheOrder() throws Exception {
        MainActivity main = kitchenWithANewOrder(() -> { });
        toggle(settings(main), main.getString(R.string.display_orders_as_cards));
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> orders(main).getLayoutManager() instanceof StaggeredGridLayoutManager && row(orders(main), order) != null);
        View card = row(orders(main), order);
        OrderMakerTest.waitFor(card.findViewById(R.id.items_container), "Ham sandwich");
        card.findViewById(R.id.done_button).performClick();
        waitForDoneOnTheServer();
    }

    @Test
    public void theFilterLeavesOutOrdersOfAnUncheckedCategory() throws Exception {
        MainActivity main = kitchenWithANewOrder(() -> { });
        main.findViewById(R.id.filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        OrderMakerTest.tap(filter.getWindow().getDecorView(), main.getString(R.string.categories));
        Dialog categories = ShadowDialog.getLatestDialog();
        OrderMakerTest.waitFor(categories.getWindow().getDecorView(), "Food").performClick();
        ((AlertDialog) categories).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(orders(main), order) == null);
    }

    /** A done order's kitchen ticket, printed from the order pane, comes out of the receipt printer. */
    @Test
    public void aDoneOrdersTicketPrintsFromTheOrderPane() throws Exception {
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            MainActivity main = kitchenWithANewOrder(() -> ReceiptPrintingTest.selectEscPosPrinter(device));
            row(orders(main), order).performClick();
            View pane = main.findViewById(R.id.right_pane);
            pane.findViewById(R.id.done_button).performClick();
            waitFor(() -> pane.findViewById(R.id.print_button).isShown());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a print tap right after Done is taken for a double tap
            pane.findViewById(R.id.print_button).performClick();
            waitFor(() -> device.lines().contains("1 x HAM SANDWICH"));
        }
    }

    /** The kitchen settings' printer picker selects the printer, and its Test prints the test page on it. */
    @Test
    public void theSettingsPrinterPickerSelectsAndTestsThePrinter() throws Exception {
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            ReceiptPrinter[] printer = new ReceiptPrinter[1];
            MainActivity main = kitchenWithANewOrder(() -> {
                ReceiptPrintingTest.selectEscPosPrinter(device);
                printer[0] = HardwareRegister.getPrinter();
                HardwareRegister.selectPrinter(null);
            });
            RecyclerView settings = settings(main);
            Screen.tapRow(settings, main.getString(R.string.receipt_printer), null);
            Screen.pick("ESC/POS - 127.0.0.1");
            assertSame(printer[0], HardwareRegister.getPrinter());
            Screen.tapRow(settings, main.getString(R.string.receipt_printer), main.getString(R.string.test));
            waitFor(() -> device.cuts() >= 1);
        }
    }

    /** Three hours on (the alert age is two hours), the restarted old-order check marks the order old: its row blinks in the old-order colour. */
    @Test
    public void anOrderPastTheAlertAgeBlinksAsOld() throws Exception {
        MainActivity main = kitchenWithANewOrder(() -> { });
        RecyclerView settings = settings(main);
        toggle(settings, main.getString(R.string.alert_old_orders));
        toggle(settings, main.getString(R.string.alert_old_orders));
        KitchenOrdersAdapter.OrderViewHolder holder = (KitchenOrdersAdapter.OrderViewHolder) orders(main).getChildViewHolder(row(orders(main), order));
        waitFor(() -> {
            Clock.setServerTime(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3)); // each server reply sets the clock back
            return holder.currentBackground == holder.oldOrderBackground;
        });
    }

    @Test
    public void theDigestPollBringsANewOrderIntoTheList() throws Exception {
        RecyclerView orders = orders(kitchenWithANewOrder(() -> { }));
        setKitchen(null); // the next order is made at a selling terminal
        Order order = CheckoutTest.newOrder(session);
        setKitchen(true);
        assertNull(row(orders, order));
        waitFor(() -> { ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); return row(orders, order) != null; });
    }
}
