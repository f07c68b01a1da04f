/*
 * Builds delivery orders on the test backend, opens the main board on its delivery tabs and works
 * the per-order menu, then checks the outcome on the server rather than on screen.
 * openDeliveryBoard and deliveryOrder are shared with DeliveryMapTest. Most tests follow one
 * shape: act through the UI, then loop for up to 20 s, idling the main looper and reloading the
 * order with loadOrderWithDetails until the awaited field changes. They assert once after the
 * loop, so a timeout fails with the stale value.
 */
package com.ixtavex.ypos.terminal.selling;

import static com.ixtavex.ypos.terminal.PosBackend.await;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The delivery board: its tabs, and its per-order menu's assign driver and money drop; a delivery's address in the order maker. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    @Test
    public void driverAssignedFromTheDeliveryBoard() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order order = deliveryOrder(session, OrderStatus.PREPARED);
        MainActivity activity = openDeliveryBoard();
        // The order's row on the board opens its menu. The menu's assign-driver row opens the
        // driver picker, read here as the latest dialog.
        ActiveOrdersTest.row(activity, order, true).performClick();
        OrderMakerTest.tapRow(activity.getString(R.string.assign_driver_short));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The driver's name is tapped in the picker, then its positive button confirms the choice.
        OrderMakerTest.tap(dialog.getWindow().getDecorView(), "Dan Driver");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The assignment lands asynchronously. Each 100 ms pass reloads the order, and the loop
        // stops once its status becomes ASSIGN_TO_DRIVER.
        for (long end = System.currentTimeMillis() + 20_000; order.status != OrderStatus.ASSIGN_TO_DRIVER && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        assertEquals(OrderStatus.ASSIGN_TO_DRIVER, order.status);
        // The picked driver's id as held in the backend's data.
        assertEquals("driver-1", order.deliveryDetails.driver.driverId);
    }

    @Test
    public void deliveredOrdersMoneyIsDropped() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order order = deliveryOrder(session, OrderStatus.DELIVERED);
        MainActivity activity = openDeliveryBoard();
        // The order is DELIVERED, so the board is switched to its delivered tab before the row is
        // looked up.
        activity.findViewById(R.id.delivery_delivered).performClick();
        ActiveOrdersTest.row(activity, order, true).performClick();
        OrderMakerTest.tapRow(activity.getString(R.string.money_drop));
        // No sleep here: the loop idles the looper in 20 ms steps until the latest dialog is an
        // AlertDialog holding the money_to_drop view.
        for (long end = System.currentTimeMillis() + 20_000; !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.money_to_drop) != null) && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the drop settles the order; the loop reloads it until isPaidOrRefunded holds.
        for (long end = System.currentTimeMillis() + 20_000; !order.isPaidOrRefunded() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        assertEquals(true, order.isPaidOrRefunded());
    }

    /** The money drop's change: the change-from less the order's total with the tip typed in (50.00 - (amount + 2.00)). */
    @Test
    public void moneyDropsChangeTakesTheTipOffTheChangeFrom() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        // Made directly rather than through deliveryOrder, because the change-from amount has to
        // be on the delivery request when the order is added to delivery.
        Order order = CheckoutTest.newOrder(session, OrderType.DELIVERY, OrderService.SaleMode.ONLY_ONLINE);
        com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest delivery =
                new com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest(order.orderId, "address-1", null, null, null);
        delivery.changeFrom = new java.math.BigDecimal("50.00");
        await(session.getTerminalModule().addToDelivery(delivery));
        // Marked DELIVERED and reloaded, so order.amount below is the server's total.
        await(session.getPaymentModule().changeOrderStatus(null, order, OrderStatus.DELIVERED));
        order = await(session.getOrderModule().loadOrderWithDetails(order));
        MainActivity activity = openDeliveryBoard();
        activity.findViewById(R.id.delivery_delivered).performClick();
        ActiveOrdersTest.row(activity, order, true).performClick();
        OrderMakerTest.tapRow(activity.getString(R.string.money_drop));
        // The money-drop dialog is looked up through the view it holds.
        android.app.Dialog dialog = com.ixtavex.ypos.terminal.hardware.Screen.dialogHolding(R.id.money_to_drop);
        ((android.widget.TextView) dialog.findViewById(R.id.tipsAmount)).setText("2");
        // Worked example: with change-from 50.00 and a 2.00 tip the expected change is 48.00 -
        // amount, so an order of 5.25 would show 42.75.
        String change = com.ixtavex.ypos.terminal.common.util.Formatter.formatAmount(
                new java.math.BigDecimal("48.00").subtract(order.amount));
        String shown = ((android.widget.TextView) dialog.findViewById(R.id.change)).getText().toString();
        // The change view's text has a first line before the amount, and only the part after the
        // first newline is compared. With no newline, indexOf gives -1 and the whole text is
        // compared.
        assertEquals(change, shown.substring(shown.indexOf('\n') + 1));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void addressPickedInTheOrderMakerIsTheDeliverysAddress() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        org.robolectric.android.controller.ActivityController<com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity> screen = aliceSmithOnANewDelivery();
        com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity activity = screen.get();
        // the customer's addresses: 2 Park Lane
        View row = addressRow(activity, "Park Lane");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        // Clicking the row picks the address. The climb before it stops at the first ancestor with
        // a click listener, because the matched text view itself may have none.
        row.performClick();
        Order order = activity.getPresenter().getOrder();
        // Polls the server until the order carries a delivery address id. address-1 is the Park
        // Lane address, the one the checkout test below shows as 2 Park Lane, London.
        for (long end = System.currentTimeMillis() + 20_000; order.getDeliveryCustomerAddressId() == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        assertEquals("address-1", order.getDeliveryCustomerAddressId());
        screen.pause().stop().destroy(); // its requests end with it, not in a later test
    }

    /** The customer's address row held, its menu's Remove address confirmed: the address is gone from the server. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void addressRemovedFromItsMenuIsGone() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        com.ixtavex.ypos.terminal.core.api.TerminalApi api = session.getCoreModule().getTerminalApi();
        com.ixtavex.ypos.terminal.core.models.CustomerAddress mill = new com.ixtavex.ypos.terminal.core.models.CustomerAddress();
        mill.customerId = "customer-1";
        mill.fullAddress = "9 Mill Street, London";
        // A fresh address is saved for the customer first. The test removes that one, leaving
        // address-1, which other tests read, in place.
        await(com.ixtavex.ypos.terminal.core.inventory.ApiCallback.observe(() -> api.addCustomerAddress(mill)));
        org.robolectric.android.controller.ActivityController<com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity> screen = aliceSmithOnANewDelivery();
        com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity activity = screen.get();
        View row = addressRow(activity, "Mill Street");
        while (!row.isLongClickable()) row = (View) row.getParent();
        // A long press on the first long-clickable ancestor of the matched text opens the address
        // menu. Its remove row then raises a confirmation, which shows after the idle.
        row.performLongClick();
        OrderMakerTest.tapRow(activity.getString(R.string.remove_address));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        boolean held = true;
        // Each pass re-reads the customer's addresses from the server and sets held if any still
        // has the Mill Street text. The loop ends when none does, or after 20 s.
        for (long end = System.currentTimeMillis() + 20_000; held && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            held = false;
            for (com.ixtavex.ypos.terminal.core.models.CustomerAddress a : await(com.ixtavex.ypos.terminal.core.inventory.ApiCallback.observe(() -> api.getCustomerAddresses("customer-1"))).value) {
                held |= "9 Mill Street, London".equals(a.fullAddress);
            }
        }
        assertEquals(false, held);
        screen.pause().stop().destroy();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void checkoutShowsTheAddressAndItsUpdateTakesTheGuestCount() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        Order order = CheckoutTest.newOrder(session, OrderType.DELIVERY, OrderService.SaleMode.NORMAL);
        com.ixtavex.ypos.terminal.core.models.Customer alice = new com.ixtavex.ypos.terminal.core.models.Customer();
        alice.customerId = "customer-1";
        await(session.getPaymentModule().setCustomer(order, alice));
        // The customer and the delivery address are set on the server before the checkout opens.
        // The order is passed in reloaded with details, so the checkout has both.
        await(session.getTerminalModule().addToDelivery(new com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest(order.orderId, "address-1", null, null, null)));
        com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity activity = org.robolectric.Robolectric.buildActivity(
                com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity.class, new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                        com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity.class).putExtra("EXTRA_ORDER",
                        com.ixtavex.ypos.terminal.common.util.JsonUtils.toJson(await(session.getOrderModule().loadOrderWithDetails(order))))).setup().get();
        // waitFor needs the row's whole text to equal the address.
        OrderMakerTest.waitFor(activity.findViewById(R.id.right_pane), "2 Park Lane, London"); // the Address row
        OrderMakerTest.tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.update));
        // The guest dialog is recognised by its increase_count view; the looper is idled in 20 ms
        // steps without sleeping.
        for (long end = System.currentTimeMillis() + 20_000; (ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog().findViewById(R.id.increase_count) == null) && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // the store's guest count setting comes first
        }
        AlertDialog guests = (AlertDialog) ShadowDialog.getLatestDialog();
        // One press of the plus, then OK; the test expects a party size of 2 afterwards, polled
        // from the server.
        guests.findViewById(R.id.increase_count).performClick();
        guests.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (long end = System.currentTimeMillis() + 20_000; order.partySize != 2 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        assertEquals(2, order.partySize);
    }

    /** The board after login, switched to delivery. */
    static MainActivity openDeliveryBoard() throws Exception {
        // The board is built after the open and the switch view may not exist yet, so the loop
        // idles until it does.
        MainActivity activity = PosBackend.open(null).get();
        for (long end = System.currentTimeMillis() + 20_000; activity.findViewById(R.id.switch_delivery_or_active) == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // The switch changes the board to delivery. The appearance of delivery_all, one of its
        // tabs, marks that the delivery tabs are in place.
        activity.findViewById(R.id.switch_delivery_or_active).performClick();
        for (long end = System.currentTimeMillis() + 20_000; activity.findViewById(R.id.delivery_all) == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Neither wait asserts: on timeout the activity is returned as it is.
        return activity;
    }

    /** A delivery order of one sandwich on the server, at the given status. */
    static Order deliveryOrder(PosSession session, OrderStatus status) throws Exception {
        // An online-only delivery order. Its status is forced on the server, and the order is
        // reloaded so the returned copy carries the server's state.
        Order order = CheckoutTest.newOrder(session, OrderType.DELIVERY, OrderService.SaleMode.ONLY_ONLINE);
        await(session.getPaymentModule().changeOrderStatus(null, order, status));
        return await(session.getOrderModule().loadOrderWithDetails(order));
    }

    /** A new delivery order's maker with Alice Smith picked from the customer search and her addresses shown. */
    private static org.robolectric.android.controller.ActivityController<com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity> aliceSmithOnANewDelivery() throws Exception {
        // A DELIVERY order type in the intent starts the maker on a new order.
        org.robolectric.android.controller.ActivityController<com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity> screen = org.robolectric.Robolectric.buildActivity(
                com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity.class, new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                        com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity.class).putExtra("EXTRA_NEW_ORDER_TYPE",
                        com.ixtavex.ypos.terminal.common.util.JsonUtils.toJson(OrderType.DELIVERY))).setup();
        com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity activity = screen.get();
        View cart = activity.findViewById(R.id.left_pane);
        OrderMakerTest.tap(cart, activity.getString(R.string.select_customer));
        // The idle lets the customer search show in fragmentContainer before its text field is
        // used.
        ShadowLooper.idleMainLooper();
        ((android.widget.TextView) activity.findViewById(R.id.fragmentContainer).findViewById(R.id.search_edit_text)).setText("Smith");
        // The first tap picks the customer from the search results. The second taps the name now
        // shown in the cart, and addressRow then reads the address list.
        OrderMakerTest.tap(activity.findViewById(R.id.fragmentContainer), "Alice Smith");
        OrderMakerTest.tap(cart, "Alice Smith");
        return screen;
    }

    /** The row of the customer's address list whose text holds the part, once the list shows it. */
    private static View addressRow(com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity activity, String part) throws Exception {
        java.util.ArrayList<View> rows = new java.util.ArrayList<>();
        // findViewsWithText matches views whose text contains the part, ignoring case, unlike
        // waitFor's whole-text match. The first match is returned; if none turns up in 20 s,
        // rows.get throws IndexOutOfBoundsException.
        for (long end = System.currentTimeMillis() + 20_000; rows.isEmpty() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            activity.findViewById(R.id.fragmentContainer).findViewsWithText(rows, part, View.FIND_VIEWS_WITH_TEXT);
        }
        return rows.get(0);
    }
}
