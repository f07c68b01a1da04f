package com.ixtavex.ypos.terminal.cashdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerFragment;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItemsFilter;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrintingTest;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.main.MainActivityTest;
import com.ixtavex.ypos.terminal.main.PinLockTest;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.reports.ReportsTest;
import com.ixtavex.ypos.terminal.reports.activities.ReportsActivity;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.EscPosNetworkPrinter;

/** The tablet cash drawer, opened from the nav drawer: its right-hand menu's rows and the bottom panel's buttons tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as the start draws it: the menu's rows fit the screen
public class CashDrawerTest {
    private PosSession session;
    private MainActivity activity;
    private CashDrawerFragment host;

    /** Signs in and opens the cash drawer from the nav drawer: the drawer's history shows. */
    private Fragment openDrawer() throws Exception {
        session = PosBackend.login("manager", "manager1");
        return showDrawer();
    }

    private Fragment showDrawer() throws Exception {
        activity = PosBackend.open(null).get();
        MainActivityTest.waitFor(activity, "ActiveOrdersFragment");
        MainActivityTest.tapRow(activity, activity.findViewById(R.id.left_drawer), activity.getString(R.string.cash_drawer));
        MainActivityTest.waitFor(activity, "CashDrawerFragment");
        host = (CashDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return waitFor("CashDrawerPerformanceFragment");
    }

    /** Waits (at most 20 s) until the host's center pane shows a fragment of that tag. */
    private Fragment waitFor(String tag) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            Fragment shown = host.isAdded() ? host.getChildFragmentManager().findFragmentById(R.id.center_pane) : null;
            if (shown instanceof BaseFragment && tag.equals(((BaseFragment) shown).getLogTag())) return shown;
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        throw new AssertionError(tag + " not shown; shown: " + host.getCurrentTag() + (message != null ? ", dialog: " + message.getText() : ""));
    }

    /** Touches what shows the text in that part of the screen (the right pane's menu, the bottom panel). */
    private void tap(int part, String text) throws InterruptedException {
        Screen.touch(OrderMakerTest.waitFor(activity.findViewById(part), text));
    }

    /** Keys the amount in on the screen's num pad and taps its action, the bottom panel's button. */
    private void enter(Fragment screen, String amount, String action) throws InterruptedException {
        for (char key : amount.toCharArray()) Screen.touch(OrderMakerTest.waitFor(screen.getView().findViewById(R.id.num_pad), String.valueOf(key)));
        tap(R.id.fragment_bottom_panel, action);
    }

    private CashDrawerInfo info() throws Exception {
        return PosBackend.await(session.getCashDrawerManager().getDrawerInfo());
    }

    /** Taps the menu's row, enters the amount on its screen (of that tag) and waits for the screen that follows. */
    private void act(String row, String tag, String amount, String next) throws Exception {
        tap(R.id.right_pane, row);
        enter(waitFor(tag), amount, row);
        waitFor(next);
    }

    /** A withdrawal is checked against the balance the drawer last fetched: waits for the refresh that follows the cash put in. */
    private void balanceReaches(int amount) throws Exception {
        eventually(() -> assertTrue(PosBackend.await(session.getCashDrawerManager().drawerInfo()).balance.compareTo(new BigDecimal(amount)) >= 0));
    }

    private interface Check {
        void run() throws Exception;
    }

    /** Repeats the check (at most 10 s) until it holds: the server's totals follow the screens. */
    private static void eventually(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    private static void assertChange(BigDecimal before, int change, BigDecimal after) {
        assertEquals(before.add(new BigDecimal(change)) + " expected, was " + after, 0,
                before.add(new BigDecimal(change)).compareTo(after));
    }

    @Test
    public void cashInAndCashOutChangeTheDrawer() throws Exception {
        openDrawer();
        CashDrawerInfo before = info();
        act("Cash in", "CashDrawerCashInFragment", "5", "CashDrawerSummaryFragment");
        balanceReaches(2);
        act("Cash out", "CashDrawerCashOutFragment", "2", "CashDrawerSummaryFragment");
        eventually(() -> {
            CashDrawerInfo after = info();
            assertChange(before.cashInTotal, 5, after.cashInTotal);
            assertChange(before.cashOutTotal, 2, after.cashOutTotal);
            assertChange(before.calculatedBalance, 3, after.calculatedBalance);
        });
        // the right pane's Today row follows the refreshed balance, not the one the screen opened on
        OrderMakerTest.waitFor(activity.findViewById(R.id.right_pane), Formatter.formatAmount(info().calculatedBalance));
    }

    /** Cash in with the reason picked on its screen: the drawer's new entry carries that reason. */
    @Test
    public void cashInCarriesThePickedReason() throws Exception {
        openDrawer();
        tap(R.id.right_pane, "Cash in");
        Fragment screen = waitFor("CashDrawerCashInFragment");
        Spinner reasons = screen.getView().findViewById(R.id.reason_spinner);
        eventually(() -> assertEquals(2, reasons.getCount()));
        reasons.setSelection(1); // the transfer in, below "Entered by mistake"
        enter(screen, "3", "Cash in");
        waitFor("CashDrawerSummaryFragment");
        CashDrawerItemsFilter newestFirst = CashDrawerItemsFilter.newInstance();
        TerminalApi api = session.getCoreModule().getTerminalApi();
        CashDrawerItem entry = PosBackend.await(ApiCallback.observe(() -> api.getPagedCashDrawerItems(newestFirst))).value.results.get(0);
        assertEquals("reason-transfer-in", entry.reasonId);
    }

    @Test
    public void checkBankWithdrawAndTips() throws Exception {
        openDrawer();
        CashDrawerInfo before = info();
        act("Add tips", "CashDrawerAddTipsFragment", "4", "CashDrawerSummaryFragment");
        balanceReaches(1);
        act("Bank withdraw", "CashDrawerBankWithdrawFragment", "1", "CashDrawerSummaryFragment");
        act("Cash drawer check", "CashDrawerCheckFragment", "50", "CashDrawerSummaryFragment");
        eventually(() -> {
            CashDrawerInfo after = info();
            assertChange(before.tipsTotal, 4, after.tipsTotal);
            assertChange(before.bankWithdrawTotal, 1, after.bankWithdrawTotal);
            assertChange(BigDecimal.ZERO, 50, after.balance);
        });
    }

    @Test
    public void cashierOutThenIn() throws Exception {
        openDrawer();
        CashDrawerInfo before = info();
        act("Cashier out", "CashDrawerCashierOutFragment", "7", "CashDrawerCashierInFragment");
        assertEquals(Boolean.FALSE, PosBackend.await(session.getCashDrawerManager().cashierState()));
        enter(waitFor("CashDrawerCashierInFragment"), "9", "Cashier in");
        waitFor("CashDrawerSummaryFragment");
        assertEquals(Boolean.TRUE, PosBackend.await(session.getCashDrawerManager().cashierState()));
        eventually(() -> {
            CashDrawerInfo after = info();
            assertChange(before.cashierOut, 7, after.cashierOut);
            assertChange(before.cashierIn, 9, after.cashierIn);
        });
    }

    /** After End shift (the cashier out), Cancel on "Start a new shift?" and the PIN: Menu › Cash drawer opens on Cashier in, a closed drawer's screen. */
    @Test
    public void drawerAfterEndShiftOpensOnCashierIn() throws Exception {
        session = PosBackend.login("manager", "manager1");
        PosBackend.await(session.getCashDrawerManager().cashierOut(0.0));
        PosBackend.await(ApiCallback.observe(() -> session.getCoreModule().getTerminalApi().endShift(BigDecimal.ZERO)));
        activity = PosBackend.open(null).get();
        ((AlertDialog) Screen.dialog(activity.getString(R.string.confirmation))).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainActivityTest.waitFor(activity, "PinLockFragment");
        PinLockTest.type(activity, "1111");
        Screen.dialog(activity.getString(R.string.confirmation)); // asked again; the drawer is opened from the menu beside it
        MainActivityTest.tapRow(activity, activity.findViewById(R.id.left_drawer), activity.getString(R.string.cash_drawer));
        MainActivityTest.waitFor(activity, "CashDrawerFragment");
        host = (CashDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        waitFor("CashDrawerCashierInFragment");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the screen stays, nothing of another pane runs on
        assertEquals("CashDrawerCashierInFragment", host.getCurrentTag());
        OrderMakerTest.waitFor(activity.findViewById(R.id.fragment_bottom_panel), host.getString(R.string.cashier_in));
    }

    /** The drawer history's Z report (of the shift ended before this one), whose options are offered. */
    private View historyEntry() throws Exception {
        session = PosBackend.login("manager", "manager1");
        PosBackend.await(ApiCallback.observe(() -> session.getCoreModule().getTerminalApi().endShift(BigDecimal.ZERO)));
        PosBackend.await(session.getShiftManager().closeShift());
        PosBackend.await(session.getCashDrawerModule().cashierIn(0.0, true));
        return OrderMakerTest.waitFor(showDrawer().getView().findViewById(R.id.performance_rv), host.getString(R.string.zreport));
    }

    /** A drawer history entry tapped offers its options on the bottom panel: it opens its report, and is sent by e-mail. */
    @Test
    public void historyEntryOpensItsReportAndIsSentByEmail() throws Exception {
        View entry = historyEntry();
        Screen.touch(entry);
        tap(R.id.fragment_bottom_panel, host.getString(R.string.open_report));
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertNotNull(report);
        RecyclerView lines = Robolectric.buildActivity(ReportsActivity.class, report).setup().get().findViewById(R.id.recycler_view);
        ReportsTest.waitFor(lines);
        assertTrue(lines.getAdapter().getItemCount() > 0);

        Screen.touch(entry);
        tap(R.id.fragment_bottom_panel, host.getString(R.string.send));
        AlertDialog email = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.email_edit)).setText("owner@example.com");
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        eventually(() -> assertTrue(ShadowToast.showedToast(host.getString(R.string.done))));
    }

    /** The bottom panel's "Open cash drawer" kicks the drawer on the receipt printer. */
    @Test
    public void openCashDrawerFromTheBottomPanelKicksTheDrawer() throws Exception {
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            openDrawer();
            ReceiptPrintingTest.selectEscPosPrinter(device);
            HardwareRegister.selectCashDrawer(HardwareRegister.getPrinter());
            tap(R.id.fragment_bottom_panel, host.getString(R.string.open_cash_drawer));
            eventually(() -> assertEquals(1, device.drawerKicks()));
        } finally {
            HardwareRegister.selectCashDrawer(null);
            HardwareRegister.selectPrinter(null);
        }
    }

    /** A drawer history entry's Print prints its report on the receipt printer. */
    @Test
    public void historyEntryPrintsItsReport() throws Exception {
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            View entry = historyEntry();
            ReceiptPrintingTest.selectEscPosPrinter(device);
            Screen.touch(entry);
            tap(R.id.fragment_bottom_panel, host.getString(R.string.print));
            eventually(() -> assertTrue(device.lines().toString(), device.lines().stream().anyMatch(line -> line.trim().equals("Corner Cafe"))));
        } finally {
            HardwareRegister.selectPrinter(null);
        }
    }
}
