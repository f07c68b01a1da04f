package com.ixtavex.ypos.terminal.cashdrawer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.cashdrawer.activities.CashDrawerActivity;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerCashInFragment;
import com.ixtavex.ypos.terminal.cashdrawer.fragments.CashDrawerFragment;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CashDrawerTest {
    private PosSession session;
    private CashDrawerFragment host;

    private void open(int mode) throws Exception {
        session = PosBackend.login("manager", "manager1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashDrawerActivity.class)
                .putExtra("EXTRA_CASH_DRAWER_START_MODE", mode);
        CashDrawerActivity activity = Robolectric.buildActivity(CashDrawerActivity.class, intent).setup().get();
        host = (CashDrawerFragment) activity.getSupportFragmentManager().findFragmentByTag("CashDrawerFragment");
        if (host == null) host = (CashDrawerFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** Waits (at most 20 s) until the host's center pane shows a fragment of that tag. */
    private Fragment waitFor(String tag) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            Fragment shown = host.isAdded() ? host.getChildFragmentManager().findFragmentById(R.id.center_pane) : null;
            if (shown instanceof BaseFragment && tag.equals(((BaseFragment) shown).getLogTag())) return shown;
        }
        throw new AssertionError(tag + " not shown");
    }

    /** Types the amount on the screen shown and taps its action button. */
    private void enter(Fragment screen, String amount) {
        ((EditText) screen.getView().findViewById(R.id.edit_text_amount)).setText(amount);
        screen.getView().findViewById(R.id.action_button).performClick();
    }

    private CashDrawerInfo info() throws Exception {
        return PosBackend.await(session.getCashDrawerManager().getDrawerInfo());
    }

    @Test
    public void cashInAddsToTheDrawer() throws Exception {
        open(0);
        waitFor("CashDrawerSummaryFragment");
        BigDecimal before = info().cashInTotal;
        host.showFragment(CashDrawerCashInFragment.newInstance(false));
        enter(waitFor("CashDrawerCashInFragment"), "5");
        waitFor("CashDrawerSummaryFragment");
        assertEquals(0, before.add(new BigDecimal(5)).compareTo(info().cashInTotal));
    }
}
