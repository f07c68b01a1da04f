/*
 * Tests the main activity in a landscape tablet configuration and holds the shared helpers that
 * the other screen tests call. The helpers drive the UI by finding views by id or by visible text
 * and clicking them, then advance Robolectric's main looper so that posted work runs. Backend
 * answers arrive on other threads, so every wait polls every 20 ms for up to 20 s while idling the
 * looper. A typical test resets the backend and the signed-in account, opens MainActivity, and
 * then moves through it screen by screen, asserting on views or on server state.
 */
package com.ixtavex.ypos.terminal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class MainActivityTest {
    @Test
    public void startShowsLogin() throws Exception {
        PosBackend.select();
        PosAccount.logout(null);
        MainActivity activity = PosBackend.open(null).get();
        waitFor(activity, "LoginFragment");
    }

    @Test
    public void passwordLoginSetsUpTerminalStartsShiftAndListsActiveOrders() throws Exception {
        // The order is created through a separate programmatic session before the UI login, so the
        // active-orders list must show it once the new shift has been started.
        PosSession session = PosBackend.login("manager", "manager1");
        Order order = PosBackend.await(session.getPaymentModule().createOrder(UUID.randomUUID().toString(),
                OrderType.TAKE_OUT, session.getCredentials().storeInfo, OrderService.SaleMode.NORMAL));
        MainActivity activity = login("manager1");
        // Front counter takes setUp's existing-terminal branch; the mode argument is the string
        // resource id of the mode's label.
        setUp(activity, "Front counter", R.string.terminal);
        waitFor(activity, "CashDrawerCashInFragment");
        ((TextView) activity.findViewById(R.id.edit_text_amount)).setText("0");
        // Zero is entered as the cash-in amount before the panel's Cash in button is tapped.
        tapPanel(activity, activity.getString(R.string.cash_in));
        waitFor(activity, "ActiveOrdersFragment");
        RecyclerView orders = activity.findViewById(R.id.active_rv);
        String number = Formatter.formatOrderNumber(order, false).toString(); // the tablet's row: the number alone
        // The laid-out rows are polled, not the adapter, because only bound children carry the
        // order-number label.
        waitFor(activity, () -> {
            for (int i = 0; i < orders.getChildCount(); i++) {
                TextView label = orders.getChildAt(i).findViewById(R.id.order_number_label);
                if (label != null && number.equals(label.getText().toString())) return true;
            }
            return false;
        });
        openDrawer(activity); // its header names the store the set-up chose
        assertEquals("Corner Cafe", ((TextView) activity.findViewById(R.id.left_drawer).findViewById(R.id.store_name)).getText().toString());
    }

    /** A store with no terminals (Station Kiosk): Start work stays off. */
    @Test
    public void startWorkWaitsForATerminal() throws Exception {
        // login only submits the form; the setup fragment appears once the login answer arrives,
        // which is why the test waits for it.
        MainActivity activity = login("manager1");
        waitFor(activity, "InitialSetupFragment");
        tapRow(activity, activity.findViewById(R.id.setup_store_rv), "Station Kiosk");
        // Waiting for the refresh to stop means the terminal list has loaded, so an empty adapter
        // means the store has no terminals rather than that they have not arrived yet.
        waitFor(activity, () -> !((SwipeRefreshLayout) activity.findViewById(R.id.terminal_swipe_refresh)).isRefreshing());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.setup_terminal_rv)).getAdapter().getItemCount());
        assertFalse(activity.findViewById(R.id.setup_start_work_button).isEnabled());
    }

    /**
     * The set-up as a user goes through it on the login screen's account: the store, then the terminal (a row
     * of that name, else a new one by that name), Start work and OK, the mode (its label), OK to a new shift.
     */
    public static void setUp(MainActivity activity, String terminal, int mode) throws Exception {
        waitFor(activity, "InitialSetupFragment");
        tapRow(activity, activity.findViewById(R.id.setup_store_rv), "Corner Cafe");
        RecyclerView terminals = activity.findViewById(R.id.setup_terminal_rv);
        waitFor(activity, () -> terminals.getAdapter().getItemCount() > 0);
        AlertDialog confirm;
        // Only the name Front counter is taken to be an existing row; any other name goes through
        // Add new terminal and its name dialog. Both branches end in a dialog whose positive
        // button confirms.
        if (terminal.equals("Front counter")) {
            tapRow(activity, terminals, terminal);
            activity.findViewById(R.id.setup_start_work_button).performClick();
            confirm = (AlertDialog) Screen.dialog(activity.getString(R.string.terminal_already_registered));
        } else {
            activity.findViewById(R.id.setup_add_new_terminal).performClick();
            confirm = (AlertDialog) Screen.dialog(activity.getString(R.string.specify_terminal_name)); // its OK takes the name
            Screen.find(confirm.getWindow().getDecorView(), EditText.class).setText(terminal);
        }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView modes = ((AlertDialog) Screen.dialog(activity.getString(R.string.select_terminal_mode))).getListView();
        // Clicks every item whose text equals the mode's label, which is one click when the labels
        // are distinct; no row view is passed, and the index serves as both the position and the
        // id.
        for (int i = 0; i < modes.getAdapter().getCount(); i++) {
            if (activity.getString(mode).equals(String.valueOf(modes.getAdapter().getItem(i)))) modes.performItemClick(null, i, i);
        }
        ((AlertDialog) Screen.dialog(activity.getString(R.string.would_you_like_start_new_shift))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the bottom panel's button with the text (on the tablet a screen's actions are there). */
    public static void tapPanel(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Only the bottom panel is searched, and the first match is clicked; a text that is absent
        // makes get(0) throw IndexOutOfBoundsException.
        activity.findViewById(R.id.fragment_bottom_panel).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Opens the drawer with the bottom panel's Menu button. */
    public static void openDrawer(MainActivity activity) throws InterruptedException {
        tapPanel(activity, activity.getString(R.string.menu));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void navDrawerSettingsOpensTheHardwareScreen() throws Exception {
        PosBackend.login("manager", "manager1");
        MainActivity activity = PosBackend.open(null).get();
        waitFor(activity, "ActiveOrdersFragment");
        openDrawer(activity);
        tapRow(activity, activity.findViewById(R.id.left_drawer), activity.getString(R.string.settings));
        waitFor(activity, "SettingsFragment");
        tapRow(activity, activity.findViewById(R.id.settings_recycler_view), activity.getString(R.string.hardware));
        // The Hardware row starts a SimpleFragmentActivity instead of a fragment, so the intent is
        // read from the shadow and the activity is built from it.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleFragmentActivity.class.getName(), started.getComponent().getClassName());
        SimpleFragmentActivity hardware = Robolectric.buildActivity(SimpleFragmentActivity.class, started).setup().get();
        RecyclerView rows = hardware.findViewById(R.id.settings_recycler_view);
        // tapRow idles through the main activity, but the rows belong to the hardware activity;
        // the test passes if the receipt printer row shows up and is tapped within 20 s.
        tapRow(activity, rows, activity.getString(R.string.receipt_printer));
    }

    @Test
    public void wrongPasswordShowsTheErrorDialog() throws Exception {
        MainActivity activity = login("wrong");
        // Any showing latest dialog ends the wait; dialogMessage then searches all shown dialogs,
        // because the latest dialog may not be the one with the message.
        waitFor(activity, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogMessage(), dialogMessage() != null && !dialogMessage().isEmpty());
    }

    /**
     * Resets to a signed-out login screen, fills in tenant demo, user manager and the given
     * password, then clicks login and returns without waiting for the answer; callers wait for the
     * next screen or for the error.
     */
    public static MainActivity login(String password) throws Exception {
        PosBackend.select();
        PosAccount.logout(null);
        MainActivity activity = PosBackend.open(null).get();
        waitFor(activity, "LoginFragment");
        ((TextView) activity.findViewById(R.id.tenant_link_edit)).setText("demo");
        ((TextView) activity.findViewById(R.id.login_edit)).setText("manager");
        ((TextView) activity.findViewById(R.id.password_edit)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    /** Waits (at most 20 s) until a fragment of that name shows, at any depth. */
    public static void waitFor(MainActivity activity, String name) throws InterruptedException {
        String names = "";
        // The deadline is checked before each pass, and the 20 ms sleep runs between passes so
        // background answers can arrive; the names seen last go into the failure message.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            names = names(activity.getSupportFragmentManager().getFragments());
            // Names are padded with spaces, so only a whole name matches: " LoginFragment " is not
            // found inside " PinLoginFragment ".
            if (names.contains(" " + name + " ")) return;
        }
        throw new AssertionError(name + " not shown; shown: " + names);
    }

    public static void waitFor(MainActivity activity, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is tested first, so a condition that already holds returns without idling
        // the looper; the deadline is checked only after a failed test.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in 20 s");
            ShadowLooper.idleMainLooper();
        }
    }

    /** Taps the first row of the list that shows the text (waiting at most 20 s), then runs 300 ms on. */
    public static void tapRow(MainActivity activity, RecyclerView list, String text) throws InterruptedException {
        // A one-element array lets the lambda store the found row, since the locals it captures
        // must be effectively final.
        View[] row = new View[1];
        waitFor(activity, () -> {
            // Each position is scrolled to and the looper idled so that its holder gets bound,
            // since positions off screen have no holder. The loop stops at the first match, and a
            // null adapter counts as not loaded yet.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount() && row[0] == null; i++) {
                list.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                ArrayList<View> found = new ArrayList<>();
                if (holder != null) holder.itemView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
                // holder cannot be null here, because found is filled only when a holder exists.
                if (!found.isEmpty()) row[0] = holder.itemView;
            }
            return row[0] != null;
        });
        row[0].performClick();
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS); // the drawer's delay
    }

    /**
     * The message of the newest showing dialog that shows one (DialogHelper's layout, else
     * AlertDialog's), waiting for it: the latest dialog may be another one.
     */
    public static String dialogMessage() throws InterruptedException {
        // Screen.await retries the lambda until it gives a value; the loop overwrites found, so
        // the last showing dialog in the shown list that has a message wins.
        return Screen.await(() -> {
            String found = null;
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (!shown.isShowing()) continue;
                TextView message = shown.findViewById(R.id.dialogMessage);
                // The app's own message view is tried first; a missing or empty one falls back to
                // the platform AlertDialog's message id.
                if (message == null || message.getText().length() == 0) message = shown.findViewById(android.R.id.message);
                if (message != null && message.getText().length() > 0) found = message.getText().toString();
            }
            return found;
        });
    }

    private static String names(java.util.List<Fragment> fragments) {
        // The builder starts with a space and every name is followed by one, which gives waitFor
        // its whole-name match. Child managers are visited only for added fragments.
        StringBuilder names = new StringBuilder(" ");
        for (Fragment f : fragments) {
            names.append(f.getClass().getSimpleName()).append(' ');
            if (f.isAdded()) names.append(names(f.getChildFragmentManager().getFragments()));
        }
        return names.toString();
    }
}
