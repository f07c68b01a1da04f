package com.ixtavex.ypos.terminal.cashdrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.cashdrawer.activities.CashDrawerActivity;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerAddTipsFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerBankWithdrawFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerCashInFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerCashOutFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerCashierOutFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerCheckFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerPerformanceFragment;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItemsFilter;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrintingTest;
import com.ixtavex.ypos.terminal.reports.ReportsTest;
import com.ixtavex.ypos.terminal.reports.activities.ReportsActivity;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.EscPosNetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class CashDrawerTest {
    private PosSession session;
    private CashDrawerFragment host;

    /** Signs in and opens the cash drawer screen as the nav drawer does (mode 0): its summary shows. */
    private Fragment openSummary() throws Exception {
        session = PosBackend.login("manager", "manager1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashDrawerActivity.class)
                .putExtra("EXTRA_CASH_DRAWER_START_MODE", 0);
        CashDrawerActivity activity = Robolectric.buildActivity(CashDrawerActivity.class, intent).setup().get();
        host = (CashDrawerFragment) activity.getSupportFragmentManager().findFragmentByTag("CashDrawerFragment");
        if (host == null) host = (CashDrawerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        return waitFor("CashDrawerSummaryFragment");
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

    /** Types the amount on the screen shown and taps its action button. */
    private void enter(Fragment screen, String amount) {
        ((EditText) screen.getView().findViewById(R.id.edit_text_amount)).setText(amount);
        screen.getView().findViewById(R.id.action_button).performClick();
    }

    private CashDrawerInfo info() throws Exception {
        return PosBackend.await(session.getCashDrawerManager().getDrawerInfo());
    }

    /** Shows the screen from the host, enters the amount and waits for the screen that follows. */
    private void act(BaseFragment screen, String amount, String next) throws Exception {
        host.showFragment(screen);
        enter(waitFor(screen.getLogTag()), amount);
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
        openSummary();
        CashDrawerInfo before = info();
        act(CashDrawerCashInFragment.newInstance(false), "5", "CashDrawerSummaryFragment");
        balanceReaches(2);
        act(CashDrawerCashOutFragment.newInstance(), "2", "CashDrawerSummaryFragment");
        eventually(() -> {
            CashDrawerInfo after = info();
            assertChange(before.cashInTotal, 5, after.cashInTotal);
            assertChange(before.cashOutTotal, 2, after.cashOutTotal);
            assertChange(before.calculatedBalance, 3, after.calculatedBalance);
        });
    }

    /** Cash in with the reason picked on its screen: the drawer's new entry carries that reason. */
    @Test
    public void cashInCarriesThePickedReason() throws Exception {
        openSummary();
        host.showFragment(CashDrawerCashInFragment.newInstance(false));
        Fragment screen = waitFor("CashDrawerCashInFragment");
        Spinner reasons = screen.getView().findViewById(R.id.reason_spinner);
        eventually(() -> assertEquals(2, reasons.getCount()));
        reasons.setSelection(1); // the transfer in, below "Entered by mistake"
        enter(screen, "3");
        waitFor("CashDrawerSummaryFragment");
        CashDrawerItemsFilter newestFirst = CashDrawerItemsFilter.newInstance();
        TerminalApi api = session.getCoreModule().getTerminalApi();
        CashDrawerItem entry = PosBackend.await(ApiCallback.observe(() -> api.getPagedCashDrawerItems(newestFirst))).value.results.get(0);
        assertEquals("reason-transfer-in", entry.reasonId);
    }

    @Test
    public void checkBankWithdrawAndTips() throws Exception {
        openSummary();
        CashDrawerInfo before = info();
        act(CashDrawerAddTipsFragment.newInstance(), "4", "CashDrawerSummaryFragment");
        balanceReaches(1);
        act(CashDrawerBankWithdrawFragment.newInstance(), "1", "CashDrawerSummaryFragment");
        act(CashDrawerCheckFragment.newInstance(), "50", "CashDrawerSummaryFragment");
        eventually(() -> {
            CashDrawerInfo after = info();
            assertChange(before.tipsTotal, 4, after.tipsTotal);
            assertChange(before.bankWithdrawTotal, 1, after.bankWithdrawTotal);
            assertChange(BigDecimal.ZERO, 50, after.balance);
        });
    }

    @Test
    public void cashierOutThenIn() throws Exception {
        openSummary();
        CashDrawerInfo before = info();
        act(CashDrawerCashierOutFragment.newInstance(), "7", "CashDrawerCashierInFragment");
        assertEquals(Boolean.FALSE, PosBackend.await(session.getCashDrawerManager().cashierState()));
        enter(waitFor("CashDrawerCashierInFragment"), "9");
        waitFor("CashDrawerSummaryFragment");
        assertEquals(Boolean.TRUE, PosBackend.await(session.getCashDrawerManager().cashierState()));
        eventually(() -> {
            CashDrawerInfo after = info();
            assertChange(before.cashierOut, 7, after.cashierOut);
            assertChange(before.cashierIn, 9, after.cashierIn);
        });
    }

    /** Opens the drawer history from the summary: its first entry, below the header. */
    private View historyEntry() throws Exception {
        openSummary();
        host.showFragment(CashDrawerPerformanceFragment.newInstance());
        RecyclerView rows = waitFor("CashDrawerPerformanceFragment").getView().findViewById(R.id.performance_rv);
        eventually(() -> assertTrue(rows.getChildCount() > 1 && rows.getChildAt(1).hasOnClickListeners()));
        return rows.getChildAt(1);
    }

    /** A drawer history entry opens its report, and is sent by e-mail. */
    @Test
    public void historyEntryOpensItsReportAndIsSentByEmail() throws Exception {
        View entry = historyEntry();
        entry.performClick();
        OrderMakerTest.tapRow(host.getString(R.string.open_report));
        Intent report = shadowOf(host.getActivity()).getNextStartedActivity();
        RecyclerView lines = Robolectric.buildActivity(ReportsActivity.class, report).setup().get().findViewById(R.id.recycler_view);
        ReportsTest.waitFor(lines);
        assertTrue(lines.getAdapter().getItemCount() > 0);

        entry.performClick();
        OrderMakerTest.tapRow(host.getString(R.string.send));
        AlertDialog email = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.email_edit)).setText("owner@example.com");
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        eventually(() -> assertTrue(ShadowToast.showedToast(host.getString(R.string.done))));
    }

    /** The menu's "Open cash drawer" kicks the drawer on the receipt printer. */
    @Test
    public void openCashDrawerFromTheMenuKicksTheDrawer() throws Exception {
        try (EscPosNetworkPrinter device = new EscPosNetworkPrinter()) {
            Fragment summary = openSummary();
            ReceiptPrintingTest.selectEscPosPrinter(device);
            HardwareRegister.selectCashDrawer(HardwareRegister.getPrinter());
            ((ViewGroup) summary.getView().findViewById(R.id.toolbarArea)).getChildAt(0).performClick();
            eventually(() -> assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null));
            ListView items = OrderMakerTest.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
            for (int i = 0; i < items.getCount(); i++) {
                if (items.getAdapter().getItem(i).toString().equals(host.getString(R.string.open_cash_drawer))) items.performItemClick(null, i, i);
            }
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
            entry.performClick();
            OrderMakerTest.tapRow(host.getString(R.string.print));
            eventually(() -> assertTrue(device.lines().toString(), device.lines().stream().anyMatch(line -> line.trim().equals("Corner Cafe"))));
        } finally {
            HardwareRegister.selectPrinter(null);
        }
    }
}
