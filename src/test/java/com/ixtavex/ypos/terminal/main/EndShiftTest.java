/*
 * Ends a shift end to end against the server, with an ESC/POS network printer device capturing the
 * printed lines. The test sells through ReportsTest and turns on printing the Z report after a
 * shift. It closes the orders and does cashier out on a cash drawer screen built from the recorded
 * intent. Then it taps End shift and polls the server until the shift has ended. Finally it checks
 * the Z report entry, its zero initial amount and the printed figures, and the finally block
 * restores the static setting and printer. openWithOrdersClosed prepares a similar state for the
 * phone through direct calls.
 */
package com.ixtavex.ypos.terminal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.cashdrawer.activities.CashDrawerActivity;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItemsFilter;
import com.ixtavex.ypos.terminal.core.models.CashierShift;
import com.ixtavex.ypos.terminal.core.models.FilteredCashDrawerItems;
import com.ixtavex.ypos.terminal.core.models.XReport;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrintingTest;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.reports.ReportsTest;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.EscPosNetworkPrinter;

/**
 * End shift on the tablet: the orders closed, the cashier out on the cash drawer screen that Cashier
 * out opens, then End shift on the bottom panel; the Z report is printed, as the setting asks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EndShiftTest {
    @Test
    public void endShiftClosesTheShiftWithItsZReport() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        ReportsTest.sell(session);
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            ReceiptPrintingTest.selectEscPosPrinter(device);
            // The Z report prints only when this setting is on, so without it the line checks
            // below would time out.
            AppSettings.setPrintZReportAfterShift(true);
            MainActivity activity = PosBackend.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_MAIN_ACTIVITY_ACTION", 1)).get();
            MainActivityTest.waitFor(activity, "EndShiftFragment");
            Screen.touch(activity.findViewById(R.id.close_orders));
            Screen.touch(activity.findViewById(R.id.cashier_out));
            // Cashier out only records an intent; the drawer activity is built from that intent so
            // its own Cashier out button can be touched.
            CashDrawerActivity drawer = Robolectric.buildActivity(CashDrawerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            Screen.touch(OrderMakerTest.waitFor(drawer.findViewById(R.id.fragment_bottom_panel), drawer.getString(R.string.cashier_out)));
            // Waits for the drawer to finish before the main screen's bottom panel is used again.
            MainActivityTest.waitFor(activity, drawer::isFinishing);
            Screen.touch(OrderMakerTest.waitFor(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.end_shift)));
            CashierShift shift = null;
            // Polls the shift from the server every 50 ms for up to 20 s, idling the main looper
            // on each pass so the end-shift callbacks run.
            for (long end = System.currentTimeMillis() + 20_000; (shift == null || !shift.ended) && System.currentTimeMillis() < end; Thread.sleep(50)) {
                ShadowLooper.idleMainLooper();
                shift = PosBackend.await(session.getCoreModule().getCashierShift());
            }
            assertTrue("shift not ended", shift.ended);
            TerminalApi api = session.getCoreModule().getService();
            FilteredCashDrawerItems items = PosBackend.await(ApiCallback.observe(() -> api.getPagedCashDrawerItems(CashDrawerItemsFilter.newInstance()))).value;
            // The test expects the Z report to be the second entry in the cash drawer list.
            CashDrawerItem zReport = items.results.get(1);
            assertEquals(CashDrawerItem.CashDrawerAct.ZReport, zReport.activity);
            XReport report = PosBackend.await(ApiCallback.observe(() -> api.getReportById(zReport.id))).value;
            // A signum of 0 means the report's initial amount is exactly zero.
            assertEquals(0, report.initialAmount.signum());
            // the report printed: the terminal's name, and the shift's start under its label
            String terminal = session.getCredentials().terminalInfo.name;
            MainActivityTest.waitFor(activity, () -> {
                java.util.List<String> lines = device.lines().stream().map(String::trim).collect(java.util.stream.Collectors.toList());
                // The shift's start is printed on the line after its label, so that line must
                // exist and begin with a digit.
                int started = lines.indexOf("Shift started");
                return lines.contains(terminal) && started >= 0 && started + 1 < lines.size() && lines.get(started + 1).matches("\\d.*");
            });
            // the shift's figures: the espressos' markup (12.5 % of 5.00), the two lattes removed (2 x 3.20 and 20 % tax)
            MainActivityTest.waitFor(activity, () -> device.lines().stream().anyMatch(line -> line.trim().startsWith("Voided items amount")));
            // The voided-items line was awaited above, so the joined output already holds both
            // figures being matched.
            String printed = String.join("\n", device.lines());
            // (?s) lets the dots span newlines. The markup is 12.5 % of 5.00, which is 0.625 and
            // prints as 0.63. The voided amount is 2 x 3.20, which is 6.40, plus 20 % tax of 1.28,
            // which gives 7.68.
            assertTrue(printed, printed.matches("(?s).*Total markup +0\\.63\\s.*Voided items amount +7\\.68\\s.*"));
        } finally {
            // Both are static, so they are reset even when an assertion fails.
            AppSettings.setPrintZReportAfterShift(false);
            HardwareRegister.selectPrinter(null);
        }
    }

    /** The end-shift screen, the cashier out and the open orders closed: end shift is next (ShiftCheckTest's phone). */
    static MainActivity openWithOrdersClosed(PosSession session) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_MAIN_ACTIVITY_ACTION", 1);
        MainActivity activity = PosBackend.open(intent).get();
        MainActivityTest.waitFor(activity, "EndShiftFragment");
        // Does the cashier out through the cash drawer manager with 0.0, instead of through the
        // drawer screen.
        PosBackend.await(session.getCashDrawerManager().cashierOut(0.0));
        activity.findViewById(R.id.close_orders).performClick();
        // Runs the close-orders work posted on the main looper before the activity is handed back.
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
