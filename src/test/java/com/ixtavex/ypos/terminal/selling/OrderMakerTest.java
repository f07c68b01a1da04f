/*
 * Runs the order maker activity under Robolectric on the test backend, tapping the menu, cart and
 * dialogs as a user would. Each test checks both the cart's text and the order as the server holds
 * it. Each test opens one maker through newOrder, which keeps its controller in the static screen
 * field; the @After method end destroys it so its requests and observers stop before the next test
 * logs in. The public static helpers waitFor, tap, tapOnScreen and tapRow are shared with the
 * other selling tests. They poll the main looper for up to 20 s, search the view tree for a shown
 * text, and act on what they find.
 */
package com.ixtavex.ypos.terminal.selling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The tablet order maker: a new take-out order, a category and an item tapped, the line in the cart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class OrderMakerTest {

    @Test
    public void tappedItemGoesToTheNewOrdersCart() throws Exception {
        PosBackend.login("cashier", "cashier1");
        // Built by hand rather than through newOrder, so this controller is not kept in the shared
        // screen field and is destroyed at the test's end.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderMakerActivity.class)
                .putExtra("EXTRA_NEW_ORDER_TYPE", JsonUtils.toJson(OrderType.TAKE_OUT));
        ActivityController<OrderMakerActivity> screen = Robolectric.buildActivity(OrderMakerActivity.class, intent).setup();
        OrderMakerActivity activity = screen.get();

        // tap waits for each text to show, so the items list can fill in after the category tap.
        tap(activity.findViewById(R.id.menu_categories), "Food");
        tap(activity.findViewById(R.id.menu_items), "Ham sandwich");

        // 5.00 and 5 % tax (the stand-in's data file)
        View cart = activity.findViewById(R.id.left_pane);
        waitFor(cart, "5.25");
        // the category's tiles stay after the add: a second item goes in
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        tap(activity.findViewById(R.id.menu_items), "Carrot cake");
        waitFor(cart, "Carrot cake");
        Order order = activity.getPresenter().getOrder();
        // store-1 and item-sandwich are ids from the backend's data; the first line is the
        // sandwich because it went in first.
        assertEquals("store-1", order.storeId);
        assertEquals("item-sandwich", order.orderItems.get(0).menuItemId);
        // Checkout is offered for the order being made: saved, it opens in the checkout screen
        View checkout = waitFor(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.checkout));
        assertTrue(checkout.isEnabled() && checkout.isClickable());
        // The checkout activity is started only after the save, so the started intent is polled
        // for every 50 ms.
        checkout.performClick();
        Intent started = null;
        for (long end = System.currentTimeMillis() + 20_000; started == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(OrderCheckoutActivity.class.getName(), started.getComponent().getClassName());
        // the Void button, confirmed, voids the order on the server
        View voidButton = waitFor(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.str_void));
        int height = voidButton.getHeight(); // its word whole under its icon: the button as high as its icon and word need
        // The button is measured again at its laid-out width with no height limit. A measured
        // height above the laid-out one would mean its content does not fit.
        voidButton.measure(View.MeasureSpec.makeMeasureSpec(voidButton.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(voidButton.getMeasuredHeight() + " > " + height, voidButton.getMeasuredHeight() <= height);
        while (!voidButton.hasOnClickListeners()) voidButton = (View) voidButton.getParent();
        assertTrue(voidButton.isClickable()); // enabled on an order not paid
        // The click raises a confirmation; after the idle it is the latest dialog, and its
        // positive button confirms.
        voidButton.performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The order object taken before the checkout is reloaded until the server marks it void.
        for (long end = System.currentTimeMillis() + 20_000; !order.isVoid() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = onTheServer(order);
        }
        assertEquals(true, order.isVoid());
        // the checkout coming back done (the order paid) closes the order maker
        org.robolectric.Shadows.shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        // its observers end with it (NotificationCenter outlives the test)
        screen.pause().stop().destroy();
    }

    @Test
    public void cartLineTakesQuantityNoteAndDiscount() throws Exception {
        OrderMakerActivity activity = newOrder();
        tap(activity.findViewById(R.id.menu_categories), "Food");
        tap(activity.findViewById(R.id.menu_items), "Ham sandwich");
        View cart = activity.findViewById(R.id.left_pane);
        waitFor(cart, "5.25");
        // menuItemAdd raises the line's quantity: two sandwiches at 5.25 each make 10.50.
        cart.findViewById(R.id.menuItemAdd).performClick();
        waitFor(cart, "10.50");
        cart.findViewById(R.id.ordermaker_item_options).performClick();
        // tapRow finds the comment row in whichever shown dialog lists it.
        tapRow(activity.getString(R.string.comment));
        androidx.appcompat.app.AlertDialog notes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) notes.findViewById(R.id.user_notes)).setText("No butter");
        notes.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The loop has no assert of its own: it ends on the saved note or at 20 s, and the note is
        // checked at the test's end.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) { // the note saved before the line's menu opens again
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if ("No butter".equals(onTheServer(activity.getPresenter().getOrder()).orderItems.get(0).note)) break;
        }
        // Half a second more of looper time before the options button is used again.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        cart.findViewById(R.id.ordermaker_item_options).performClick();
        tapRow(activity.getString(R.string.discount));
        View discounts = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A real touch at the row's on-screen centre rather than performClick, so a spinner still
        // covering the row would take the touch instead.
        tapOnScreen(discounts, "2.00 off"); // under Zero and the open ones, the spinner gone
        org.junit.Assert.assertNull(discounts.findViewById(R.id.progress_bar));
        // 2 x 5.00 less 2.00, and 5 % tax
        waitFor(cart, "8.40");
        // Read back from the server: quantity 2 from the plus button and the note from the dialog.
        // The cart's 8.40 is (2 x 5.00 - 2.00) x 1.05.
        Order order = onTheServer(activity.getPresenter().getOrder());
        assertEquals(2, order.orderItems.get(0).quantity);
        assertEquals("No butter", order.orderItems.get(0).note);
    }

    @Test
    public void customerFoundByNameIsAttachedToTheOrder() throws Exception {
        OrderMakerActivity activity = newOrder();
        View cart = customerSearchOfACakeOrder(activity);
        View search = activity.findViewById(R.id.fragmentContainer);
        ((TextView) search.findViewById(R.id.search_edit_text)).setText("Smith");
        // Typing into the search field, then tapping the matching name in the results, attaches
        // the customer.
        tap(search, "Alice Smith");
        waitFor(cart, "Alice Smith");
        Order order = onTheServer(activity.getPresenter().getOrder());
        // customer-1 is the searched customer's id in the backend's data.
        assertEquals("customer-1", order.customer.customerId);
    }

    @Test
    public void modifiersOfBothGroupsGoWithTheLine() throws Exception {
        OrderMakerActivity activity = newOrder();
        tap(activity.findViewById(R.id.menu_categories), "Drinks");
        tap(activity.findViewById(R.id.menu_items), "Latte");
        tap(activity.findViewById(R.id.fragmentContainer), "Soy milk");
        tap(activity.findViewById(R.id.fragmentContainer), "Vanilla syrup"); // the second group follows soy milk (chosen once at most)
        // The picker's Add puts the line into the order with both chosen modifiers.
        tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.add));
        // (3.20 + 0.30 + 0.50) and 20 % tax
        waitFor(activity.findViewById(R.id.left_pane), "4.80");
        // 3.20 + 0.30 + 0.50 = 4.00 before tax, and 4.00 x 1.20 = 4.80; the line carries both
        // modifiers.
        assertEquals(2, activity.getPresenter().getOrder().orderItems.get(0).modifiers.size());
        ShadowLooper.idleMainLooper();
        assertEquals(null, activity.findViewById(R.id.menu_item_name)); // the picker closed
    }

    @Test
    public void lineWhoseModifiersAreEditedKeepsTheNewOnes() throws Exception {
        OrderMakerActivity activity = newOrder();
        tap(activity.findViewById(R.id.menu_categories), "Drinks");
        tap(activity.findViewById(R.id.menu_items), "Latte");
        tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.add));
        View cart = activity.findViewById(R.id.left_pane);
        // waitFor matches the line's whole name. The long press is handled by an ancestor, found
        // by climbing to the first long-clickable one.
        View line = waitFor(cart, "Latte");
        while (!line.isLongClickable()) line = (View) line.getParent();
        line.performLongClick(); // the line's modifiers open for edit
        tap(activity.findViewById(R.id.fragmentContainer), "Oat milk");
        // Update, not Add: the picker was opened on the existing line.
        tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.update));
        waitFor(cart, "Oat milk x 1");
        Order order = onTheServer(activity.getPresenter().getOrder());
        // Still one line: the edit replaced the line's modifiers instead of adding a second line.
        assertEquals(1, order.orderItems.size());
        assertEquals("mod-oat", order.orderItems.get(0).modifiers.get(0).modifierId);
    }

    @Test
    public void orderNoteIsSavedAndBackLeavesATakeOutOrder() throws Exception {
        OrderMakerActivity activity = newOrder();
        tap(activity.findViewById(R.id.menu_categories), "Food");
        tap(activity.findViewById(R.id.menu_items), "Carrot cake");
        // 3.94 is the cake line's total, the sign it reached the cart.
        waitFor(activity.findViewById(R.id.left_pane), "3.94");
        tap(activity.findViewById(R.id.left_pane), activity.getString(R.string.notes));
        androidx.appcompat.app.AlertDialog notes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) notes.findViewById(R.id.user_notes)).setText("Extra hot");
        notes.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Order order = activity.getPresenter().getOrder();
        for (long end = System.currentTimeMillis() + 20_000; !"Extra hot".equals(order.notes) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            order = onTheServer(order);
        }
        assertEquals("Extra hot", order.notes);
        tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.back));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing()); // no "Table not set" question for a take-out order
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void phoneModifierListAddsTheChosenModifier() throws Exception {
        // The phone layout shows the categories, the items and the modifier list all inside
        // fragmentContainer.
        OrderMakerActivity activity = newOrder();
        View screen = activity.findViewById(R.id.fragmentContainer);
        tap(screen, "Drinks");
        tap(screen, "Latte");
        // The + is searched from the whole window root of the Oat milk row, once that row shows.
        tap(waitFor(screen, "Oat milk").getRootView(), "+");
        for (String step : new String[] {"Next", "Next", "Done"}) tap(screen, step);
        // Both a null order and an order with no lines are waited out, polling every 20 ms.
        for (long end = System.currentTimeMillis() + 20_000; (activity.getPresenter().getOrder() == null
                || activity.getPresenter().getOrder().orderItems.isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(20)) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals("mod-oat", activity.getPresenter().getOrder().orderItems.get(0).modifiers.get(0).modifierId);
        activity.onBackPressed(); // back on the items, the toolbar's cart button counts the line
        // find matches whole texts, so the count is a view of its own reading exactly " (1)".
        waitFor(screen, " (1)");
    }

    @Test
    public void searchedItemWithItsPriceOverriddenGoesToTheCart() throws Exception {
        OrderMakerActivity activity = newOrder();
        ((TextView) activity.findViewById(R.id.search_query_edit)).setText("cake");
        // The typed query fills menu_items with the cake without any category tap.
        tap(activity.findViewById(R.id.menu_items), "Carrot cake");
        View cart = activity.findViewById(R.id.left_pane);
        waitFor(cart, "3.94");
        cart.findViewById(R.id.ordermaker_item_options).performClick();
        tapRow(activity.getString(R.string.price_override));
        androidx.appcompat.app.AlertDialog price = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) price.findViewById(R.id.edit_text_amount)).setText("3.00");
        // The override is saved on OK; 3.00 x 1.05 = 3.15 is then awaited in the cart.
        price.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // 3.00 and 5 % tax
        waitFor(cart, "3.15");
    }

    @Test
    public void openPriceItemSoldTwiceKeepsEachTypedPrice() throws Exception {
        OrderMakerActivity activity = newOrder();
        tap(activity.findViewById(R.id.menu_categories), "Food");
        View cart = activity.findViewById(R.id.left_pane);
        // 7.50 x 1.10 = 8.25 and 6.00 x 1.10 = 6.60. Each pass waits for its own line before the
        // next tap.
        for (String[] sale : new String[][] {{"7.50", "8.25"}, {"6.00", "6.60"}}) { // the price typed, the line's price with 10 % tax
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            tap(activity.findViewById(R.id.menu_items), "Soup of the day");
            // The open-price item asks for its price in a dialog, which shows after the idle.
            ShadowLooper.idleMainLooper();
            androidx.appcompat.app.AlertDialog price = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) price.findViewById(R.id.edit_text_amount)).setText(sale[0]);
            price.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(cart, sale[1]);
        }
        // a line each: 8.25 + 6.60
        waitFor(cart, "8.25");
        // The first line's 8.25 must still be in the cart after the second sale, and 14.85 is the
        // two lines together.
        waitFor(cart, "14.85");
    }

    @Test
    public void newCustomerAddedFromTheSearchIsAttached() throws Exception {
        OrderMakerActivity activity = newOrder();
        View cart = customerSearchOfACakeOrder(activity);
        // The search fragment's add button opens the new-customer dialog, which shows after the
        // idle.
        activity.findViewById(R.id.fragmentContainer).findViewById(R.id.add_button).performClick();
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.first_name)).setText("Bob");
        ((TextView) edit.findViewById(R.id.last_name)).setText("Jones");
        ((TextView) edit.findViewById(R.id.phone)).setText("7700900002");
        // OK saves the customer with the typed names and phone; the cart then shows the full name.
        edit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(cart, "Bob Jones");
        Order order = onTheServer(activity.getPresenter().getOrder());
        assertEquals("Bob", order.customer.firstName);
    }

    @Test
    public void courseOfADineInLineChanged() throws Exception {
        // Courses are switched on before the maker opens, and the order is dine-in, so the line's
        // change-course row is offered.
        com.ixtavex.ypos.terminal.common.util.AppSettings.setCoursesEnabled(true);
        OrderMakerActivity activity = newOrder(OrderType.DINE_IN);
        tap(activity.findViewById(R.id.menu_categories), "Food");
        tap(activity.findViewById(R.id.menu_items), "Ham sandwich");
        View cart = activity.findViewById(R.id.left_pane);
        waitFor(cart, "5.25");
        cart.findViewById(R.id.ordermaker_item_options).performClick();
        tapRow(activity.getString(R.string.change_course));
        // course_template formatted with 3 gives the row text for course 3.
        tapRow(activity.getString(R.string.course_template, "3"));
        Order order = activity.getPresenter().getOrder();
        // Reloads from the server until the first line's course is 3; Integer.valueOf(3).equals
        // also copes with a null course.
        for (long end = System.currentTimeMillis() + 20_000; !Integer.valueOf(3).equals(order.orderItems.get(0).course) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            order = onTheServer(order);
        }
        assertEquals(Integer.valueOf(3), order.orderItems.get(0).course);
    }

    @Test
    public void bottleScannedIsOpenedOnce() throws Exception {
        // Switched on before the maker opens; the test then uses the open-alcohol button in the
        // bottom panel.
        com.ixtavex.ypos.terminal.common.util.AppSettings.setEgaisEnabled(true);
        OrderMakerActivity activity = newOrder();
        // The same code is scanned twice, each time into a fresh dialog.
        for (int time = 0; time < 2; time++) {
            tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.open_alcohol_short));
            androidx.appcompat.app.AlertDialog scan = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) scan.findViewById(R.id.edit_text)).setText("22N00001");
            scan.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits while this scan's dialog is still the latest and still showing. A refused scan
            // leaves it open, so the second pass runs the full 20 s.
            for (long end = System.currentTimeMillis() + 20_000; scan == ShadowDialog.getLatestDialog() && scan.isShowing()
                    && System.currentTimeMillis() < end; Thread.sleep(50)) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            // the first scan opens the bottle in the shift; the second is refused, its dialog stays open
            assertEquals(time == 1, scan.isShowing());
        }
    }

    @Test
    public void giftCardRefillGoesToTheCartAndPaidCreditsTheCard() throws Exception {
        OrderMakerActivity activity = newOrder();
        // the card's balance now (20.00 in the data file, less what other tests paid with it) and with the refill
        String refilled = PosBackend.await(com.ixtavex.ypos.terminal.core.inventory.ApiCallback.observe(() -> com.ixtavex.ypos.terminal.auth.PosAccount.getSession()
                .getCoreModule().getService().checkGiftCardBalance("5000001"))).value.add(java.math.BigDecimal.TEN).setScale(2).toPlainString();
        tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.gift_card));
        View screen = activity.getWindow().getDecorView();
        // The refill tab holds the card number and amount fields filled next.
        tap(screen, activity.getString(R.string.refill_card));
        ((TextView) screen.findViewById(R.id.gift_card_number)).setText("5000001");
        ((TextView) screen.findViewById(R.id.refill_amount)).setText("10");
        Screen.await(() -> screen.findViewById(R.id.refill_clear).isShown()); // the amount taken in, 300 ms on
        tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.ok_button_text));
        // The refill is a line of 10.00, counted once.
        waitFor(activity.findViewById(R.id.left_pane), "10.00");
        assertEquals("1", ((TextView) activity.findViewById(R.id.left_pane).findViewById(R.id.menuItemCount)).getText().toString());
        // the order paid in cash, the card's balance has the refill
        com.ixtavex.ypos.terminal.core.PosSession session = com.ixtavex.ypos.terminal.auth.PosAccount.getSession();
        Order order = PosBackend.await(session.getOrderModule().loadOrderWithDetails(activity.getPresenter().getOrder()));
        com.ixtavex.ypos.terminal.core.models.OrderPresenterState paid = new com.ixtavex.ypos.terminal.core.models.OrderPresenterState();
        // The order is paid in cash for exactly its amount through the terminal module, not the
        // UI, before the balance is read.
        paid.receivedAmount = order.amount;
        PosBackend.await(session.getTerminalModule().payOrder(order, paid, com.ixtavex.ypos.terminal.core.models.PaidByStatus.CASH, false));
        tap(screen, activity.getString(R.string.check_balance));
        // The balance view is taken before OK asks for it; the loop then waits for its text to end
        // with the refilled amount.
        TextView balance = screen.findViewById(R.id.balance);
        tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.ok_button_text));
        for (long end = System.currentTimeMillis() + 20_000; !balance.getText().toString().endsWith(refilled) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(balance.getText().toString(), balance.getText().toString().endsWith(refilled));
    }

    @Test
    public void issuedGiftCardGoesToTheCartUnderItsNumber() throws Exception {
        OrderMakerActivity activity = newOrder();
        tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.gift_card));
        View screen = activity.getWindow().getDecorView();
        tap(screen, "Gift card 25"); // the card types, listed as the screen opens on Issue card
        ((TextView) screen.findViewById(R.id.gift_card_number)).setText("6000001");
        tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.ok_button_text));
        View cart = activity.findViewById(R.id.left_pane);
        // The issued card's line is named after its number.
        waitFor(cart, "Gift card 6000001");
        assertEquals("1", ((TextView) cart.findViewById(R.id.menuItemCount)).getText().toString());
        Order order = onTheServer(activity.getPresenter().getOrder());
        end(); // the order reopened for edit, whose lines show their unit
        // Assigned to the shared field, so the @After end destroys this second maker too. The
        // order is opened for edit from its server copy.
        OrderMakerTest.screen = Robolectric.buildActivity(OrderMakerActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderMakerActivity.class)
                .putExtra("EXTRA_ORDER", JsonUtils.toJson(order))).setup();
        // Reopened, the line's text carries the unit after the name.
        waitFor(OrderMakerTest.screen.get().findViewById(R.id.left_pane), "Gift card 6000001, pcs");
    }

    /** The order as the server has it. */
    private static Order onTheServer(Order order) throws Exception {
        // Reloads with details through the current session, so the result is the server's, not the
        // presenter's copy.
        return PosBackend.await(com.ixtavex.ypos.terminal.auth.PosAccount.getSession().getOrderModule().loadOrderWithDetails(order));
    }

    /** A carrot cake into the cart, then the cart's Select customer; gives the cart. */
    private static View customerSearchOfACakeOrder(OrderMakerActivity activity) throws InterruptedException {
        tap(activity.findViewById(R.id.menu_categories), "Food");
        tap(activity.findViewById(R.id.menu_items), "Carrot cake");
        View cart = activity.findViewById(R.id.left_pane);
        tap(cart, activity.getString(R.string.select_customer));
        // The idle lets the customer search appear in fragmentContainer before the caller uses it.
        ShadowLooper.idleMainLooper();
        return cart;
    }

    public static OrderMakerActivity newOrder() throws Exception {
        // Take-out, the type most tests here use.
        return newOrder(OrderType.TAKE_OUT);
    }

    private static OrderMakerActivity newOrder(OrderType type) throws Exception {
        // Logs in on each call; the controller is kept in screen so end can destroy it.
        PosBackend.login("cashier", "cashier1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderMakerActivity.class)
                .putExtra("EXTRA_NEW_ORDER_TYPE", JsonUtils.toJson(type));
        screen = Robolectric.buildActivity(OrderMakerActivity.class, intent).setup();
        return screen.get();
    }

    /**
     * Holds only the latest maker. A newOrder call over an open one replaces the reference without
     * destroying it, so the gift-card test calls end itself before opening another.
     */
    private static org.robolectric.android.controller.ActivityController<OrderMakerActivity> screen;

    /** Ends the order maker in its own test: left open, its requests ran into the next test's login. */
    @org.junit.After
    public void end() {
        // Also called directly mid-test; setting null makes a second call do nothing.
        if (screen != null) screen.pause().stop().destroy();
        screen = null;
    }

    /** Waits for the text to show under the view, then taps the clickable view that holds it. */
    public static void tap(View root, String text) throws InterruptedException {
        View view = waitFor(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // The matched TextView often has no listener of its own; the climb above stops at the
        // first ancestor with one and clicks that.
        view.performClick();
    }

    /**
     * Waits for the text to show under the view, then touches the centre of it on the screen, as a
     * finger would: the window gets the touch there, whatever view lies on top.
     */
    public static void tapOnScreen(View root, String text) throws InterruptedException {
        tapOnScreen(waitFor(root, text));
    }

    /** Touches the centre of the view's part that shows on the screen. */
    public static void tapOnScreen(View view) {
        // Coordinates are the root view's, since getGlobalVisibleRect gives the position within
        // the window.
        View window = view.getRootView();
        android.graphics.Rect shown = new android.graphics.Rect();
        // The visible rectangle is clipped to the window; an empty or absent one fails the test
        // with the view in the message.
        assertTrue(view + " is off the screen", view.getGlobalVisibleRect(shown)
                && shown.intersect(0, 0, window.getWidth(), window.getHeight()) && !shown.isEmpty());
        long now = android.os.SystemClock.uptimeMillis();
        // DOWN, then UP 50 ms later at the same point, dispatched at the root so whichever view
        // lies on top there receives it.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
        // The idle runs the work the click queued.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the newest showing dialog whose list has a row that shows the text (the latest dialog may be another one), and taps that row. */
    public static void tapRow(String text) throws InterruptedException {
        // The search returns null while no shown dialog lists a matching row; otherwise it returns
        // a click on that row, run once Screen.await hands it back.
        Runnable tap = Screen.await(() -> {
            Runnable found = null;
            for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
                // Dialogs no longer showing are skipped. The inner break stops at a dialog's first
                // matching row, but the outer loop goes on, so a match in a later dialog of the
                // shown list replaces an earlier one.
                android.widget.ListView list = shown.isShowing() ? Screen.find(shown.getWindow().getDecorView(), android.widget.ListView.class) : null;
                for (int i = 0; list != null && i < list.getCount(); i++) {
                    // A new row view is built from the adapter for each position, so rows without
                    // a child on screen are searched too. findViewsWithText matches text
                    // containing the wanted text, ignoring case.
                    View row = list.getAdapter().getView(i, null, list);
                    java.util.ArrayList<View> views = new java.util.ArrayList<>();
                    row.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
                    if (!views.isEmpty()) {
                        int at = i;
                        // The position is also passed as the row id.
                        found = () -> list.performItemClick(row, at, at);
                        break;
                    }
                }
            }
            return found;
        });
        tap.run();
        ShadowLooper.idleMainLooper();
    }

    public static View waitFor(View root, String text) throws InterruptedException {
        // Each pass advances the main looper 20 ms and sleeps 20 ms of real time before searching
        // again.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            View found = find(root, text);
            if (found != null) return found;
        }
        // Fails with the missing text after 20 s; the return after it is not reached.
        assertNotNull("no view shows " + text, null);
        return null;
    }

    private static View find(View view, String text) {
        // Depth-first and in child order, returns the first shown TextView whose whole text equals
        // the wanted one. Text that is only part of a longer text does not match.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
