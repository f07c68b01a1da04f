package com.ixtavex.ypos.terminal.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import com.ixtavex.ypos.terminal.inventory.fragments.InventoryActFragment;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    /** Waits (at most 20 s) until a fragment of that class shows, at any depth. */
    static Fragment waitFor(androidx.fragment.app.FragmentActivity activity, String name) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            Fragment found = find(activity.getSupportFragmentManager().getFragments(), name);
            if (found != null && found.getView() != null) return found;
        }
        throw new AssertionError(name + " not shown");
    }

    private static Fragment find(List<Fragment> fragments, String name) {
        for (Fragment f : fragments) {
            if (f.getClass().getSimpleName().equals(name)) return f;
            Fragment child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), name) : null;
            if (child != null) return child;
        }
        return null;
    }

    @Test
    public void newReceivingActFromTheActsList() throws Exception {
        PosBackend.login("manager", "manager1");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_MAIN_ACTIVITY_ACTION", 1);
        ActivityController<MainActivity> main = PosBackend.open(start);
        waitFor(main.get(), "EndShiftFragment");
        Intent nav = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("extra_show_profile", R.id.navDrawer_inventory);
        main.newIntent(nav);
        Fragment list = waitFor(main.get(), "InventoryActListFragment");
        list.getView().findViewById(R.id.receiving).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SimpleFragmentActivity.class.getName(), next.getComponent().getClassName());
        SimpleFragmentActivity editor = Robolectric.buildActivity(SimpleFragmentActivity.class, next).setup().get();
        InventoryDataSource presenter = ((InventoryActFragment) waitFor(editor, "InventoryActFragment")).presenter;
        for (long end = System.currentTimeMillis() + 20_000; presenter.getActInfo() == null || presenter.getCatalog().items == null; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("act not loaded");
            ShadowLooper.idleMainLooper();
        }
        presenter.addItemAsync(presenter.getCatalog().items.get(0), new AddItemDialog.AmountState(BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN));
        assertTrue(presenter.hasPendingChanges());
        presenter.loadCatalog(false, null); // the phone's "Save" menu option
        for (long end = System.currentTimeMillis() + 20_000; presenter.hasPendingChanges() || presenter.isSubmitting(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("act not saved");
            ShadowLooper.idleMainLooper();
        }
    }
}
