/*
 * Opens the kiosk order maker the way a kiosk does and checks the customer search. startKiosk
 * signs in, turns on kiosk mode, waits for Dine in on the welcome, taps it, and builds the order
 * maker from the recorded intent. It keeps the controller in a static field so the after-hook can
 * tear it down. The other kiosk tests reuse startKiosk and waitFor; waitFor is the polling loop
 * that lets main-looper work and background replies advance together.
 */
package com.ixtavex.ypos.terminal.kiosk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.kiosk.activities.KioskOrderMakerActivity;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The kiosk order maker (tablet): started for a dine-in order; a customer found by phone goes on the order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class KioskOrderMakerTest {
    /** The order maker that startKiosk opened last. */
    private static org.robolectric.android.controller.ActivityController<KioskOrderMakerActivity> screen;

    @After
    public void notKiosk() {
        BuildFlags.setKiosk(false);
        if (screen != null) screen.pause().stop().destroy(); // its requests end with it, not in a later test
        screen = null;
    }

    static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        // Checks the condition and, on each miss, sleeps 20 ms of wall time so background threads
        // can reply, failing after 20 s.
        for (long end = System.currentTimeMillis() + 20_000; !condition.get(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Advances the paused main looper 20 ms per pass so posted and delayed UI work runs;
            // without it nothing queued on the main thread would progress.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** A kiosk terminal (the set-up's kiosk choice) whose welcome's Dine in started the order maker. */
    static KioskOrderMakerActivity startKiosk() throws Exception {
        PosBackend.login("manager", "manager1");
        PosAccount.enableKioskMode();
        MainActivity main = PosBackend.open(null).get();
        waitFor(() -> main.findViewById(R.id.kiosk_dine_in) != null && main.findViewById(R.id.kiosk_dine_in).isShown());
        main.findViewById(R.id.kiosk_dine_in).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        // setup runs the activity through create, start and resume, so the screen is live and
        // loading its menu when returned.
        screen = Robolectric.buildActivity(KioskOrderMakerActivity.class, intent).setup();
        return screen.get();
    }

    @Test
    public void findCustomerByPhoneAndAttachToTheOrder() throws Exception {
        KioskOrderMakerActivity kiosk = startKiosk();
        RecyclerView categories = kiosk.findViewById(R.id.menu_categories).findViewById(R.id.restaurantMenuCategoriesList);
        waitFor(() -> categories.getChildCount() == 2); // the store's menu, in the kiosk's cells
        // Closing the order screen brings up the customer search in the fragment container; idling
        // lets the switch happen before the views are looked up.
        kiosk.closeOrderScreen();
        ShadowLooper.idleMainLooper();
        View search = kiosk.findViewById(R.id.fragmentContainer);
        ((EditText) search.findViewById(R.id.search_edit_text)).setText("900001");
        RecyclerView results = search.findViewById(R.id.recycler_view);
        waitFor(() -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        // The picked customer is applied asynchronously, so the test waits for the presenter
        // before checking both its customer and the order's.
        waitFor(() -> kiosk.getPresenter().getCustomer() != null);
        assertEquals("customer-1", kiosk.getPresenter().getCustomer().customerId);
        assertEquals("customer-1", kiosk.getPresenter().getOrder().customer.customerId);
    }
}
