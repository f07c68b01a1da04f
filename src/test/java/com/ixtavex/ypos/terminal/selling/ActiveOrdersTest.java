/*
 * Tests the active-orders list on the main screen. Each test signs in, creates orders through the
 * session's modules, opens the main activity and uses row to poll, for up to 20 seconds, until an
 * order's row appears in or leaves the active_rv list. The per-order menu is opened by clicking a
 * row and picking an entry by its label. Toolbar icons are located with find by the drawable
 * resource they were created from. Tests that change the multi-store setting or the selected
 * printer reset it in finally.
 */
package com.ixtavex.ypos.terminal.selling;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The active-orders board after login: its per-order menu, its filters and its polling. */
@RunWith(RobolectricTestRunner.class)
public class ActiveOrdersTest {

    @Test
    public void orderMenuVoidsTheOrder() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order order = newOrder(session, OrderType.TAKE_OUT);
        MainActivity activity = PosBackend.open(null).get();
        // The row click opens the order's menu, whose entry labelled str_void is tapped; the
        // confirmation dialog's positive button then sends the void.
        row(activity, order, true).performClick();
        OrderMakerTest.tapRow(activity.getString(R.string.str_void));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reloads the order every 100 ms of looper time until it reads as void or 20 seconds pass;
        // the first check is made against the order as created.
        for (long end = System.currentTimeMillis() + 20_000; !order.isVoid() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = PosBackend.await(session.getOrderModule().loadOrderWithDetails(order));
        }
        // Fails here if the loop timed out without the order turning void.
        assertEquals(true, order.isVoid());
        // Also waits for the voided order's row to leave the list, throwing if it is still shown
        // after 20 seconds.
        row(activity, order, false);
    }

    @Test
    public void orderMenuEditOpensTheOrderMaker() throws Exception {
        orderMenuOpens(R.string.edit, OrderMakerActivity.class);
    }

    @Test
    public void orderMenuCheckoutOpensTheCheckout() throws Exception {
        orderMenuOpens(R.string.checkout, com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity.class);
    }

    /** The order's menu entry of that label opens that screen on the order. */
    private static void orderMenuOpens(int label, Class<?> screen) throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order order = newOrder(session, OrderType.TAKE_OUT);
        MainActivity activity = PosBackend.open(null).get();
        row(activity, order, true).performClick();
        OrderMakerTest.tapRow(activity.getString(label));
        // getNextStartedActivity returns the oldest started intent not yet taken, so the menu's
        // screen must be the first one the main activity started.
        android.content.Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The order travels as JSON in EXTRA_ORDER; only its orderId is compared.
        assertEquals(order.orderId, JsonUtils.fromJson(started.getStringExtra("EXTRA_ORDER"), Order.class).orderId);
    }

    @Test
    public void orderMenuPrintsThePreCheck() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        // The try-with-resources closes the device before the finally block runs, and the finally
        // then clears the selected printer.
        try (standin.EscPosNetworkPrinter device = new standin.EscPosNetworkPrinter()) {
            com.ixtavex.ypos.terminal.hardware.ReceiptPrintingTest.selectEscPosPrinter(device);
            Order order = CheckoutTest.newOrder(session);
            MainActivity activity = PosBackend.open(null).get();
            row(activity, order, true).performClick();
            OrderMakerTest.tapRow(activity.getString(R.string.print));
            // Waits until the device has counted at least one cut or 20 seconds pass, then
            // requires the printed lines to contain the order's item.
            for (long end = System.currentTimeMillis() + 20_000; device.cuts() < 1 && System.currentTimeMillis() < end; Thread.sleep(50)) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            org.junit.Assert.assertTrue(device.lines().toString(), device.lines().toString().contains("Ham sandwich"));
        } finally {
            com.ixtavex.ypos.terminal.hardware.HardwareRegister.selectPrinter(null);
        }
    }

    @Test
    public void typeFilterNarrowsTheList() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order takeOut = newOrder(session, OrderType.TAKE_OUT);
        Order dineIn = newOrder(session, OrderType.DINE_IN);
        MainActivity activity = PosBackend.open(null).get();
        // Waits for the dine-in order to be listed first, so its later absence comes from the
        // filter rather than from a list still loading.
        row(activity, dineIn, true);
        // The filter icon is found as the visible ImageView in the toolbar whose drawable was
        // created from ic_filter_24.
        ImageView filter = find(activity.findViewById(R.id.app_toolbar), ImageView.class, v ->
                Shadows.shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.ic_filter_24);
        filter.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping Type opens a second dialog; the idle lets it show so getLatestDialog returns it
        // instead of the filter dialog.
        OrderMakerTest.tap(dialog.getWindow().getDecorView(), activity.getString(R.string.type));
        ShadowLooper.idleMainLooper();
        View types = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String takeOutName = OrderType.TAKE_OUT.getNameWithIcon(activity.getResources()).toString();
        // The take-out checkbox is matched by the type's name with its icon, compared as text; the
        // inner dialog's OK and then the outer dialog's OK apply the choice.
        find(types, CheckBox.class, v -> takeOutName.contentEquals(v.getText())).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // dialog still refers to the outer filter dialog obtained before Type was tapped.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(activity, dineIn, false);
        row(activity, takeOut, true);
    }

    @Test
    public void pollingListsAnOrderAddedElsewhere() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order first = newOrder(session, OrderType.TAKE_OUT);
        MainActivity activity = PosBackend.open(null).get();
        row(activity, first, true);
        // This order is created after the list is already shown, so it can appear only through a
        // later refresh of the list.
        row(activity, newOrder(session, OrderType.TAKE_OUT), true);
    }

    @Test
    public void storeFilterNarrowsTheList() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        // Multi-store mode is a global setting, so the finally turns it off even when an assertion
        // fails.
        AppSettings.setMultiStoreEnabled(true);
        try {
            Order here = newOrder(session, OrderType.TAKE_OUT);
            // get(1) takes the second store the sync module lists; the order created for it should
            // be listed only once that store is chosen.
            Store kiosk = PosBackend.await(session.getSyncModule().getStores()).get(1);
            Order there = PosBackend.await(session.getPaymentModule().createOrder(UUID.randomUUID().toString(),
                    OrderType.TAKE_OUT, kiosk, OrderService.SaleMode.ONLY_ONLINE));
            MainActivity activity = PosBackend.open(null).get();
            row(activity, here, true);
            android.app.Dialog before = ShadowDialog.getLatestDialog(); // the stores' dialog comes once the server has listed them
            find(activity.findViewById(R.id.app_toolbar), ImageView.class, v ->
                    Shadows.shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.ic_store_24).performClick();
            // No sleep in this loop: each pass idles 20 ms of looper clock until a dialog other
            // than before shows or 20 seconds of real time pass.
            for (long end = System.currentTimeMillis() + 20_000; ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
            OrderMakerTest.tapRow(kiosk.name);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            row(activity, here, false);
            row(activity, there, true);
        } finally {
            AppSettings.setMultiStoreEnabled(false);
        }
    }

    @Test
    public void rowShowsTheChangeOfCashFromTwiceTheAmount() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order order = CheckoutTest.newOrder(session, OrderType.TAKE_OUT, OrderService.SaleMode.ONLY_ONLINE);
        com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest wish = new com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest(order.orderId, null, null, null, null);
        wish.wantPayBy = com.ixtavex.ypos.terminal.core.models.PaymentType.CASH;
        wish.changeFrom = order.amount.add(order.amount); // twice the amount: the amount is owed back
        PosBackend.await(session.getTerminalModule().addToDelivery(wish));
        MainActivity activity = PosBackend.open(null).get();
        // The expected text fills change_full_template with the formatted amount A and the
        // formatted 2A the wish gives, using the same Formatter as the row.
        String change = activity.getString(R.string.change_full_template, Formatter.formatAmount(order.amount), Formatter.formatAmount(wish.changeFrom));
        // find returns null when no visible TextView under the row contains that text, which fails
        // this check.
        assertEquals(true, find(row(activity, order, true), TextView.class, v -> v.getText().toString().contains(change)) != null);
    }

    /**
     * Creates an online-only order in the session's own store, passing a fresh random UUID string
     * on each call.
     */
    private static Order newOrder(PosSession session, OrderType type) throws Exception {
        return PosBackend.await(session.getPaymentModule().createOrder(UUID.randomUUID().toString(),
                type, session.getCredentials().storeInfo, OrderService.SaleMode.ONLY_ONLINE));
    }

    /** Waits until the order's row shows (or, with shown false, is gone) and gives it. */
    static View row(MainActivity activity, Order order, boolean shown) throws InterruptedException {
        // Rows are matched by the formatted order number, so the label must show exactly this
        // text.
        String number = Formatter.formatOrderNumber(order, true).toString();
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Each pass idles 20 ms of looper clock and sleeps 20 ms of real time, letting polling
            // and posted list updates run.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            View found = null;
            // Looked up on every pass; a null list counts as having no rows.
            RecyclerView list = activity.findViewById(R.id.active_rv);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.order_number_label);
                // If several children show the same number, the last one wins.
                if (label != null && number.contentEquals(label.getText())) found = list.getChildAt(i);
            }
            // Returns the row once it shows when shown is true, or returns null once no row
            // matches when shown is false.
            if ((found != null) == shown) return found;
        }
        throw new AssertionError("order " + number + (shown ? " not listed" : " still listed"));
    }

    /**
     * Depth-first search, checking each view before its children, that returns the first view of
     * the given type that is shown and passes the test; isShown is false if the view or any of its
     * ancestors is not visible.
     */
    private static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(view) && view.isShown() && test.test(type.cast(view))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }
}
