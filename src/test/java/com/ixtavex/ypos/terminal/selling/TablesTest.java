/*
 * Robolectric tests drive the dine-in screens (the order maker, checkout, and the main board with
 * its floor plan) by tapping views, then check the outcome in the backend or in AppSettings. Each
 * test logs in through PosBackend, opens an activity, taps through it with the OrderMakerTest
 * helpers, and then polls. Polling idles the main looper so posted UI work runs, sleeps so
 * background work can progress, and reloads the order until the expected state appears or a
 * 20-second deadline passes. Order makers opened through open are kept in one static list and
 * destroyed after every test. By-seats mode and the board's current type are reset in finally
 * blocks, so each following test starts with seats off and the list board.
 */
package com.ixtavex.ypos.terminal.selling;

import static com.ixtavex.ypos.terminal.PosBackend.await;
import static com.ixtavex.ypos.terminal.selling.OrderMakerTest.tap;
import static com.ixtavex.ypos.terminal.selling.OrderMakerTest.tapOnScreen;
import static com.ixtavex.ypos.terminal.selling.OrderMakerTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController.ActiveOrdersMode;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Dine-in on the tablet: the table picker and the floor plan, the waiter's Start button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class TablesTest {
    /**
     * Static, so it is shared by every test method; open fills it and closeScreens empties it
     * after each test, so it only ever holds the current test's screens.
     */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<OrderMakerActivity>> screens = new java.util.ArrayList<>();

    /** Sets the order maker up, to be closed at the test's end. */
    private static OrderMakerActivity open(org.robolectric.android.controller.ActivityController<OrderMakerActivity> screen) {
        // setup() runs the activity through create, start and resume before it is recorded, so the
        // test gets a live screen. Every screen recorded here is later paused, stopped and
        // destroyed by closeScreens.
        screens.add(screen.setup());
        return screen.get();
    }

    /** Closes the order makers the test opened: their requests end with them, not in a later test. */
    @org.junit.After
    public void closeScreens() {
        // The lifecycle is wound down in reverse order (pause, stop, destroy), as Android would do
        // it. Skipping this would leave a screen's pending requests running into the next test.
        for (org.robolectric.android.controller.ActivityController<OrderMakerActivity> screen : screens) screen.pause().stop().destroy();
        // Cleared so a later test does not destroy the same controllers a second time.
        screens.clear();
    }

    @Test
    public void tablePickedInTheOrderMakerIsTheOrdersTable() throws Exception {
        // A new dine-in order is requested through the EXTRA_NEW_ORDER_TYPE extra, which carries
        // the OrderType as JSON rather than an existing order.
        PosSession session = PosBackend.login("cashier", "cashier1");
        OrderMakerActivity activity = open(Robolectric.buildActivity(OrderMakerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OrderMakerActivity.class).putExtra("EXTRA_NEW_ORDER_TYPE", JsonUtils.toJson(OrderType.DINE_IN))));
        tap(activity.findViewById(R.id.menu_categories), "Food");
        tap(activity.findViewById(R.id.menu_items), "Ham sandwich");
        View cart = activity.findViewById(R.id.left_pane);
        // Waiting for the sandwich's 5.25 in the cart makes sure the line was added before the
        // table is picked.
        waitFor(cart, "5.25");
        tap(cart, activity.getString(R.string.table));
        // The picker dialog is found by the room name it shows. Tapping the room and then table
        // "2" selects the table, and the positive button confirms it.
        AlertDialog picker = (AlertDialog) Screen.dialog("Main room");
        tap(picker.getWindow().getDecorView(), "Main room");
        tap(picker.getWindow().getDecorView(), "2");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Order order = activity.getPresenter().getOrder();
        // The for header packs the polling: a 20-second deadline, a stop once the reloaded order
        // has a table, and a 100 ms sleep after each pass. Each pass runs 100 ms of main-looper
        // time and then reloads the order from the order module, so the check reads the backend's
        // copy, not only the presenter's.
        for (long end = System.currentTimeMillis() + 20_000; order.table == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        // The picked table "2" is stored on the order with the id "table-2".
        assertEquals("table-2", order.table.tableId);
    }

    /**
     * This qualifier overrides the class's landscape tablet one, so the activity lays out as a
     * portrait phone.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void phoneShowsTheSeatStripOfADineInOrderBySeats() throws Exception {
        PosBackend.login("cashier", "cashier1");
        // The setting is switched on before the activity is created, so the order maker opens in
        // seats mode and shows the seat strip. The finally block turns it off again even when the
        // wait fails.
        com.ixtavex.ypos.terminal.common.util.AppSettings.setBySeatsMode(true);
        try {
            OrderMakerActivity activity = open(Robolectric.buildActivity(OrderMakerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    OrderMakerActivity.class).putExtra("EXTRA_NEW_ORDER_TYPE", JsonUtils.toJson(OrderType.DINE_IN))));
            waitFor(activity.getWindow().getDecorView(), "+"); // the strip's new seat
        } finally {
            com.ixtavex.ypos.terminal.common.util.AppSettings.setBySeatsMode(false);
        }
    }

    @Test
    public void tablePickedAtCheckoutIsTheOrdersTable() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        // The order is created straight through the payment module with a random UUID, instead of
        // through the order maker, and is then handed to checkout as a JSON extra.
        Order order = await(session.getPaymentModule().createOrder(java.util.UUID.randomUUID().toString(), OrderType.DINE_IN,
                session.getCredentials().storeInfo, com.ixtavex.ypos.terminal.core.fixers.OrderService.SaleMode.NORMAL));
        // This screen is built without open, so closeScreens never sees it; it is destroyed at the
        // end of this test instead.
        org.robolectric.android.controller.ActivityController<com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity> screen = Robolectric.buildActivity(
                com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity.class)
                        .putExtra("EXTRA_ORDER", JsonUtils.toJson(order))).setup();
        android.app.Activity checkout = screen.get();
        tap(checkout.getWindow().getDecorView(), checkout.getString(R.string.table));
        AlertDialog picker = (AlertDialog) Screen.dialog("Main room");
        tap(picker.getWindow().getDecorView(), "Main room");
        tap(picker.getWindow().getDecorView(), "1");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same polling as in the order maker test: reload until the backend order has a table
        // or 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20_000; order.table == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        assertEquals("table-1", order.table.tableId);
        // Destroying it here also closes its table picker, which would otherwise still be the
        // latest dialog in the next test.
        screen.pause().stop().destroy(); // its table picker shows no more in the next test
    }

    @Test
    public void floorPlanShowsTheTablesOrderAndOpensIt() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        // The order is created in ONLY_ONLINE sale mode and seated at the first floor table the
        // kitchen module returns. The floor plan then has an order on a table to show.
        Order order = await(session.getPaymentModule().createOrder(java.util.UUID.randomUUID().toString(), OrderType.DINE_IN,
                session.getCredentials().storeInfo, com.ixtavex.ypos.terminal.core.fixers.OrderService.SaleMode.ONLY_ONLINE));
        FloorTable table = await(session.getKitchenModule().floorTables()).get(0);
        await(session.getPaymentModule().assignTable(order, table));
        // Opening the main board and tapping Floor changes the stored board type; the finally
        // block puts it back to LIST.
        MainActivity activity = PosBackend.open(null).get();
        try {
            floorPlanOpensTheOrder(activity, order);
        } finally { // the board opens as it was left
            com.ixtavex.ypos.terminal.common.util.AppSettings.setActiveOrdersCurrentType(
                    com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController.ActiveOrdersMode.LIST);
        }
    }

    @Test
    public void floorPlanShowsAnOrderTheLocalServiceHoldsAsWellOnce() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order order = await(session.getPaymentModule().createOrder(java.util.UUID.randomUUID().toString(), OrderType.DINE_IN,
                session.getCredentials().storeInfo, com.ixtavex.ypos.terminal.core.fixers.OrderService.SaleMode.ONLY_ONLINE));
        // Seats the new order at the first floor table, as in the previous test.
        await(session.getPaymentModule().assignTable(order, await(session.getKitchenModule().floorTables()).get(0)));
        // the local order service (FeatureFlags.useLocalOrderService) holds the order too: a change of it is not synced yet
        com.ixtavex.ypos.terminal.core.fixers.OrderRepositoryLocal local = new com.ixtavex.ypos.terminal.core.fixers.OrderRepositoryLocal(session);
        local.getCachedOrders().put(order.orderId, com.ixtavex.ypos.terminal.core.models.cache.CachedOrder.fromNewOrder(
                await(session.getOrderModule().loadOrderWithDetails(order))));
        // Reflection replaces the session's private paymentModule with the local repository. The
        // floor plan then reads orders through a source that holds a cached copy of this order, as
        // well as the server's copy.
        java.lang.reflect.Field module = PosSession.class.getDeclaredField("paymentModule");
        module.setAccessible(true);
        module.set(session, local);
        MainActivity activity = PosBackend.open(null).get();
        try {
            tap(activity.getWindow().getDecorView(), activity.getString(R.string.floor));
            String number = Formatter.formatOrderNumber(order, true).toString();
            java.util.ArrayList<View> shown = new java.util.ArrayList<>();
            // There is no early exit: the full 3 seconds of looper time are run, so both the local
            // load and the later server load have reached the floor plan before it is checked.
            for (long end = System.currentTimeMillis() + 3_000; System.currentTimeMillis() < end; ) { // the local orders, then the server's
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
            // findViewsWithText matches any view whose text contains the order number, ignoring
            // case. A table's label can list several order numbers.
            activity.findViewById(R.id.floorplan).findViewsWithText(shown, number, View.FIND_VIEWS_WITH_TEXT);
            String label = ((android.widget.TextView) shown.get(0)).getText().toString();
            // The label is split on ", " and the entries equal to this order's number are counted.
            // Exactly 1 means the order held by both sources is shown once. For example, "12, 12"
            // gives 2 and fails, while "12, 15" gives 1. The label itself is the failure message.
            assertEquals(label, 1, java.util.Collections.frequency(java.util.Arrays.asList(label.split(", ")), number));
        } finally {
            com.ixtavex.ypos.terminal.common.util.AppSettings.setActiveOrdersCurrentType(ActiveOrdersMode.LIST);
        }
    }

    /**
     * Shared by the floor plan test: it opens the floor plan, taps the order's table, and asserts
     * that the order maker was started for this order.
     */
    private static void floorPlanOpensTheOrder(MainActivity activity, Order order) throws Exception {
        tap(activity.getWindow().getDecorView(), activity.getString(R.string.floor));
        String number = Formatter.formatOrderNumber(order, true).toString();
        java.util.ArrayList<View> shown = new java.util.ArrayList<>();
        // Polls every 20 ms for up to 20 seconds. The floor plan view may not exist yet, hence the
        // null check. The loop stops once any view shows the order number.
        for (long end = System.currentTimeMillis() + 20_000; shown.isEmpty() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            View plan = activity.findViewById(R.id.floorplan);
            if (plan != null) plan.findViewsWithText(shown, number, View.FIND_VIEWS_WITH_TEXT);
        }
        // The latest dialog is recorded before the tap, so a dialog opened by the tap can be told
        // apart from an earlier one.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        ((View) shown.get(0).getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // A new dialog means the table holds orders from other tests too, so this order is picked
        // by its number from the list.
        if (ShadowDialog.getLatestDialog() != before) { // other tests' orders at the table: its orders to choose from
            OrderMakerTest.tapRow(number);
        }
        Intent started = null;
        for (long end = System.currentTimeMillis() + 20_000; started == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // getNextStartedActivity takes the next queued start intent, or null while none has
            // been started, which keeps the loop going.
            started = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        // The started screen must carry this order, compared by orderId after decoding the
        // EXTRA_ORDER JSON.
        assertEquals(order.orderId, JsonUtils.fromJson(started.getStringExtra("EXTRA_ORDER"), Order.class).orderId);
    }

    @Test
    public void startStartsTheSavedOrder() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order order = CheckoutTest.newOrder(session);
        // An existing order is passed as EXTRA_ORDER, so the order maker edits a saved order
        // instead of making a new one.
        OrderMakerActivity activity = open(Robolectric.buildActivity(OrderMakerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OrderMakerActivity.class).putExtra("EXTRA_ORDER", JsonUtils.toJson(order))));
        tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.start));
        // Reloads until the backend reports IN_PROGRESS or 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20_000; order.status != OrderStatus.IN_PROGRESS && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = await(session.getOrderModule().loadOrderWithDetails(order));
        }
        assertEquals(OrderStatus.IN_PROGRESS, order.status);
    }

    @Test
    public void bySeatsPutsNewItemsOnSeatOneUntilNoSeats() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        try {
            OrderMakerActivity activity = open(Robolectric.buildActivity(OrderMakerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    OrderMakerActivity.class).putExtra("EXTRA_NEW_ORDER_TYPE", JsonUtils.toJson(OrderType.DINE_IN))));
            View panel = activity.findViewById(R.id.fragment_bottom_panel);
            // waitFor returns the view showing the text. The loop climbs from it through its
            // parents to the first one that has a click listener, since the label itself may not
            // take the click.
            View bySeats = waitFor(panel, activity.getString(R.string.by_seats));
            while (!bySeats.hasOnClickListeners()) bySeats = (View) bySeats.getParent();
            org.junit.Assert.assertTrue(bySeats.isClickable()); // enabled on an order being made
            bySeats.performClick();
            tap(activity.findViewById(R.id.menu_categories), "Food");
            tap(activity.findViewById(R.id.menu_items), "Ham sandwich");
            waitFor(activity.findViewById(R.id.left_pane), "5.25");
            // made keeps the presenter's own object. The order == made test forces at least one
            // reload, so the seat checked below comes from the backend's copy and not from the
            // in-memory order.
            Order made = activity.getPresenter().getOrder(), order = made;
            for (long end = System.currentTimeMillis() + 20_000; (order == made || order.orderItems.isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(100)) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                order = await(session.getOrderModule().loadOrderWithDetails(order));
            }
            // With by-seats just switched on, the first item lands on seat 1.
            assertEquals(1, order.orderItems.get(0).seat);
            // No seats switches the mode off in AppSettings, and the panel then offers By seats
            // again.
            tap(panel, activity.getString(R.string.no_seats));
            org.junit.Assert.assertFalse(com.ixtavex.ypos.terminal.common.util.AppSettings.isBySeatsMode());
            waitFor(panel, activity.getString(R.string.by_seats));
        } finally {
            com.ixtavex.ypos.terminal.common.util.AppSettings.setBySeatsMode(false);
        }
    }

    /** A new dine-in order in seats mode, with a ham sandwich on seat 1. */
    private static OrderMakerActivity dineInWithAHamSandwichOnSeat1() throws Exception {
        OrderMakerActivity activity = open(Robolectric.buildActivity(OrderMakerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OrderMakerActivity.class).putExtra("EXTRA_NEW_ORDER_TYPE", JsonUtils.toJson(OrderType.DINE_IN))));
        View cart = activity.findViewById(R.id.left_pane);
        tap(cart, "+");
        tap(activity.findViewById(R.id.menu_categories), "Food");
        tap(activity.findViewById(R.id.menu_items), "Ham sandwich");
        waitFor(cart, "5.25");
        return activity;
    }

    @Test
    public void lineMovedToTheSeatPickedInTheDialog() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        com.ixtavex.ypos.terminal.common.util.AppSettings.setBySeatsMode(true);
        try {
            OrderMakerActivity activity = dineInWithAHamSandwichOnSeat1();
            View cart = activity.findViewById(R.id.left_pane);
            tap(cart, "+"); // seat 2
            tapOnScreen(cart, "...");
            OrderMakerTest.tapRow(activity.getString(R.string.move_to_seat));
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            waitFor(dialog, "Ham sandwich");
            // In the move dialog, "2" picks the target seat and OK confirms the move.
            tapOnScreen(dialog, "2");
            tapOnScreen(dialog, activity.getString(R.string.ok_button_text));
            Order order = activity.getPresenter().getOrder();
            // Reloads until the first item is on seat 2. The isEmpty test keeps get(0) from
            // running on an order that has no items yet.
            for (long end = System.currentTimeMillis() + 20_000; (order.orderItems.isEmpty() || order.orderItems.get(0).seat != 2) && System.currentTimeMillis() < end; Thread.sleep(100)) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                order = await(session.getOrderModule().loadOrderWithDetails(order));
            }
            assertEquals(2, order.orderItems.get(0).seat);
        } finally {
            com.ixtavex.ypos.terminal.common.util.AppSettings.setBySeatsMode(false);
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // labels as wide as their text
    public void toolbarTabsAndDeliverySwitchEachOpenTheirBoard() throws Exception {
        PosBackend.login("manager", "manager1");
        MainActivity activity = PosBackend.open(null).get();
        try {
            waitFor(activity.getWindow().getDecorView(), activity.getString(R.string.active_orders)); // the board's tabs
            tapOnScreen(activity.findViewById(R.id.app_toolbar), activity.getString(R.string.on_table));
            // Each tab tap is checked through the stored board type, which boardIs polls until it
            // matches.
            boardIs(ActiveOrdersMode.TABLES);
            tapOnScreen(activity.findViewById(R.id.app_toolbar), activity.getString(R.string.floor));
            boardIs(ActiveOrdersMode.FLOORPLAN);
            // The floor plan sets its own toolbar, showing the room name in place of the board's
            // tabs.
            waitFor(activity.findViewById(R.id.app_toolbar), "Main room"); // the floor plan's own toolbar
            tapOnScreen(activity.findViewById(R.id.app_toolbar), activity.getString(R.string.on_table));
            boardIs(ActiveOrdersMode.TABLES);
            tapOnScreen(activity.findViewById(R.id.app_toolbar), activity.getString(R.string.delivery));
            // The delivery board's Delivered control may appear only after a few looper passes, so
            // its view is polled for before it is tapped.
            for (long end = System.currentTimeMillis() + 20_000; activity.findViewById(R.id.delivery_delivered) == null && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
            tapOnScreen(activity.findViewById(R.id.delivery_delivered));
            // The Delivered switch is checked on the fragment in fragmentContainer and not through
            // AppSettings.
            assertEquals(ActiveOrdersMode.DELIVERY_DELIVERED, ((com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersFragment)
                    activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).getMode());
        } finally { // the board opens as it was left
            com.ixtavex.ypos.terminal.common.util.AppSettings.setActiveOrdersCurrentType(ActiveOrdersMode.LIST);
        }
    }

    @Test
    public void floorPlanSetsItsNewViewUp() throws Exception {
        PosBackend.login("manager", "manager1");
        MainActivity activity = PosBackend.open(null).get();
        try {
            tap(activity.getWindow().getDecorView(), activity.getString(R.string.floor));
            waitFor(activity.getWindow().getDecorView(), "Main room");
            androidx.fragment.app.FragmentManager fragments = activity.getSupportFragmentManager();
            androidx.fragment.app.Fragment plan = fragments.findFragmentById(R.id.fragmentContainer);
            // commitNow applies each transaction at once. Detaching destroys the fragment's view
            // while keeping the fragment, and attaching builds a new view.
            fragments.beginTransaction().detach(plan).commitNow(); // its view destroyed, the fragment kept (as on a back stack)
            fragments.beginTransaction().attach(plan).commitNow();
            // Main room in the toolbar again shows that the rebuilt view set the floor plan's
            // toolbar up once more.
            waitFor(activity.findViewById(R.id.app_toolbar), "Main room");
        } finally {
            com.ixtavex.ypos.terminal.common.util.AppSettings.setActiveOrdersCurrentType(ActiveOrdersMode.LIST);
        }
    }

    /**
     * Polls the stored board type in 20 ms looper steps for up to 20 seconds, then asserts it, so
     * a mismatch fails with both modes shown.
     */
    private static void boardIs(ActiveOrdersMode mode) {
        for (long end = System.currentTimeMillis() + 20_000; com.ixtavex.ypos.terminal.common.util.AppSettings.getActiveOrdersCurrentType() != mode
                && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(mode, com.ixtavex.ypos.terminal.common.util.AppSettings.getActiveOrdersCurrentType());
    }

    @Test
    public void seatsTakenInTheOrderMakerSplitIntoOrdersAtCheckout() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        com.ixtavex.ypos.terminal.common.util.AppSettings.setBySeatsMode(true);
        try {
            OrderMakerActivity activity = dineInWithAHamSandwichOnSeat1();
            View cart = activity.findViewById(R.id.left_pane);
            // A second "+" opens seat 2, so the carrot cake is added to that seat. The cart shows
            // 9.19 once the cake is there, where it showed 5.25 with the sandwich alone.
            tap(cart, "+");
            tap(activity.findViewById(R.id.menu_categories), "Food");
            tap(activity.findViewById(R.id.menu_items), "Carrot cake");
            waitFor(cart, "9.19");
            Order order = activity.getPresenter().getOrder();
            org.robolectric.android.controller.ActivityController<?> checkout = Robolectric.buildActivity(
                    com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity.class).putExtra("EXTRA_ORDER", JsonUtils.toJson(order))).setup();
            // Checkout is ready once its center pane shows the same 9.19.
            waitFor(((android.app.Activity) checkout.get()).findViewById(R.id.center_pane), "9.19");
            // the receipt pane's menu item Split by seat
            com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter.getActive().splitBySeat();
            // The presenter's order held both items. The loop reloads until the backend order
            // keeps a single item, so the split has moved the cake off it.
            for (long end = System.currentTimeMillis() + 20_000; order.orderItems.size() != 1 && System.currentTimeMillis() < end; Thread.sleep(100)) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                order = await(session.getOrderModule().loadOrderWithDetails(order));
            }
            // The order that remains keeps the sandwich on seat 1.
            assertEquals("item-sandwich", order.orderItems.get(0).menuItemId);
            assertEquals(1, order.orderItems.get(0).seat);
            // Built without open, so it is destroyed here and not by closeScreens.
            checkout.pause().stop().destroy();
        } finally {
            com.ixtavex.ypos.terminal.common.util.AppSettings.setBySeatsMode(false);
        }
    }
}
