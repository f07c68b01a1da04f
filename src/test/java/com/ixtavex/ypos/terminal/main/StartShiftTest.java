/*
 * Tablet tests of the shift start. With the shift ended on the server, opening the activity asks
 * to start one, and a cash-in of 20 from the right-hand options panel must land on active orders
 * with that panel emptied. The other test taps the drawer's cash drawer row and waits until its
 * performance list lays out at least one act.
 */
package com.ixtavex.ypos.terminal.main;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class StartShiftTest {
    @Test
    public void tabletStartShiftCashInFromTheBottomPanelLandsOnActiveOrders() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        // Ending the shift first makes the activity's start-up check ask for a new shift.
        PosBackend.await(ApiCallback.observe(() -> session.getCoreModule().getTerminalApi().endShift(BigDecimal.ZERO)));
        MainActivity activity = PosBackend.open(null).get();
        // the start-shift question (Confirmation), not another dialog shown meanwhile (Cashier is not opened)
        ((AlertDialog) Screen.dialog(activity.getString(R.string.confirmation))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.waitFor(activity, "CashDrawerCashInFragment");
        ((TextView) activity.findViewById(R.id.edit_text_amount)).setText("20");
        ViewGroup options = activity.findViewById(R.id.right_scroll_view_container);
        ArrayList<View> found = new ArrayList<>();
        MainActivityTest.waitFor(activity, () -> {
            // The options are added after the fragment shows, so the search repeats until the Cash
            // in button is there.
            options.findViewsWithText(found, activity.getString(R.string.cash_in), View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        found.get(0).performClick();
        MainActivityTest.waitFor(activity, "ActiveOrdersFragment");
        // An empty container shows that the cash-in options were removed when active orders took
        // over.
        assertEquals(0, options.getChildCount());
    }

    @Test
    public void tabletNavDrawerCashDrawerListsTheShiftsActs() throws Exception {
        PosBackend.login("manager", "manager1");
        MainActivity activity = PosBackend.open(null).get();
        MainActivityTest.waitFor(activity, "ActiveOrdersFragment");
        MainActivityTest.tapRow(activity, activity.findViewById(R.id.left_drawer), activity.getString(R.string.cash_drawer));
        MainActivityTest.waitFor(activity, "CashDrawerPerformanceFragment");
        RecyclerView acts = activity.findViewById(R.id.performance_rv);
        // Child count rather than adapter count: at least one act row must actually be laid out.
        MainActivityTest.waitFor(activity, () -> acts.getChildCount() > 0);
    }
}
