package com.ixtavex.ypos.terminal.main;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsLogin() throws Exception {
        PosBackend.select();
        PosAccount.logout(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity, "LoginFragment");
    }

    @Test
    public void passwordLoginSetsUpTerminalStartsShiftAndListsActiveOrders() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        Order order = PosBackend.await(session.getPaymentModule().createOrder(UUID.randomUUID().toString(),
                OrderType.TAKE_OUT, session.getCredentials().storeInfo, OrderService.SaleMode.NORMAL));
        MainActivity activity = login("manager1");
        waitFor(activity, "InitialSetupFragment");
        RecyclerView stores = activity.findViewById(R.id.setup_store_rv);
        waitFor(activity, () -> stores.getChildCount() > 0);
        stores.getChildAt(0).performClick();
        RecyclerView terminals = activity.findViewById(R.id.setup_terminal_rv);
        waitFor(activity, () -> terminals.getChildCount() > 0);
        terminals.getChildAt(0).performClick();
        activity.findViewById(R.id.setup_start_work_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        String startShift = activity.getString(R.string.would_you_like_start_new_shift);
        waitFor(activity, () -> startShift.equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity, "CashDrawerCashInFragment");
        ((TextView) activity.findViewById(R.id.edit_text_amount)).setText("0");
        activity.findViewById(R.id.action_button).performClick();
        waitFor(activity, "ActiveOrdersFragment");
        RecyclerView orders = activity.findViewById(R.id.active_rv);
        String number = Formatter.formatOrderNumber(order, true).toString();
        waitFor(activity, () -> {
            for (int i = 0; i < orders.getChildCount(); i++) {
                TextView label = orders.getChildAt(i).findViewById(R.id.order_number_label);
                if (label != null && number.equals(label.getText().toString())) return true;
            }
            return false;
        });
    }

    private static MainActivity login(String password) throws Exception {
        PosBackend.select();
        PosAccount.logout(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity, "LoginFragment");
        ((TextView) activity.findViewById(R.id.tenant_link_edit)).setText("demo");
        ((TextView) activity.findViewById(R.id.login_edit)).setText("manager");
        ((TextView) activity.findViewById(R.id.password_edit)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    /** Waits (at most 20 s) until a fragment of that name shows, at any depth. */
    static void waitFor(MainActivity activity, String name) throws InterruptedException {
        String names = "";
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            names = names(activity.getSupportFragmentManager().getFragments());
            if (names.contains(" " + name + " ")) return;
        }
        throw new AssertionError(name + " not shown; shown: " + names);
    }

    static void waitFor(MainActivity activity, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in 20 s");
            ShadowLooper.idleMainLooper();
        }
    }

    /** The message of the dialog shown last (DialogHelper's layout, else AlertDialog's). */
    static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage);
        if (message == null) message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static String names(java.util.List<Fragment> fragments) {
        StringBuilder names = new StringBuilder(" ");
        for (Fragment f : fragments) {
            names.append(f.getClass().getSimpleName()).append(' ');
            if (f.isAdded()) names.append(names(f.getChildFragmentManager().getFragments()));
        }
        return names.toString();
    }
}
