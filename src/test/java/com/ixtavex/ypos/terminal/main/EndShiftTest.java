package com.ixtavex.ypos.terminal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItemsFilter;
import com.ixtavex.ypos.terminal.core.models.CashierShift;
import com.ixtavex.ypos.terminal.core.models.FilteredCashDrawerItems;
import com.ixtavex.ypos.terminal.core.models.XReport;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EndShiftTest {
    @Test
    public void endShiftClosesTheShiftWithItsZReport() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        MainActivity activity = openWithOrdersClosed(session);
        activity.findViewById(R.id.end_shift_button).performClick();
        CashierShift shift = null;
        for (long end = System.currentTimeMillis() + 20_000; (shift == null || !shift.ended) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            shift = PosBackend.await(session.getCoreModule().getCashierShift());
        }
        assertTrue("shift not ended", shift.ended);
        TerminalApi api = session.getCoreModule().getService();
        FilteredCashDrawerItems items = PosBackend.await(ApiCallback.observe(() -> api.getPagedCashDrawerItems(CashDrawerItemsFilter.newInstance()))).value;
        CashDrawerItem zReport = items.results.get(1);
        assertEquals(CashDrawerItem.CashDrawerAct.ZReport, zReport.activity);
        XReport report = PosBackend.await(ApiCallback.observe(() -> api.getReportById(zReport.id))).value;
        assertEquals(0, report.initialAmount.signum());
    }

    /** The end-shift screen, the cashier out and the open orders closed: end shift is next. */
    static MainActivity openWithOrdersClosed(PosSession session) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_MAIN_ACTIVITY_ACTION", 1);
        MainActivity activity = PosBackend.open(intent).get();
        MainActivityTest.waitFor(activity, "EndShiftFragment");
        PosBackend.await(session.getCashDrawerManager().cashierOut(0.0));
        activity.findViewById(R.id.close_orders).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
