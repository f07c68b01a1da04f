/*
 * Drives a kiosk terminal's welcome screen under Robolectric at a 1024x768 landscape tablet size.
 * The first test takes a new terminal through set-up with the kiosk choice, taps Dine in, and
 * checks the recorded intent for the order maker and its dine-in order type. The second holds two
 * hidden corners while the main looper's clock is advanced across the 8 s threshold. Both tests
 * turn on the static kiosk flag, and the after-hook switches it off again.
 */
package com.ixtavex.ypos.terminal.kiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.kiosk.activities.KioskOrderMakerActivity;
import com.ixtavex.ypos.terminal.main.MainActivityTest;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import com.ixtavex.ypos.terminal.kiosk.fragments.KioskHomeFragment;
import com.ixtavex.ypos.terminal.settings.fragments.SettingsFragment;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;


/** Kiosk welcome on a kiosk terminal: Dine in starts the kiosk order maker for a dine-in order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class KioskHomeTest {
    @After
    public void notKiosk() {
        // BuildFlags keeps the kiosk flag statically, so without this reset later tests in the
        // same JVM would start as kiosks.
        BuildFlags.setKiosk(false);
    }

    /** Kiosk chosen at the set-up (a new terminal): the welcome, whose Dine in starts the order maker. */
    @Test
    public void dineInStartsTheKioskOrderMaker() throws Exception {
        MainActivity main = MainActivityTest.login("manager1");
        MainActivityTest.setUp(main, "Kiosk", R.string.kiosk_or_selfservice);
        KioskOrderMakerTest.waitFor(() -> main.findViewById(R.id.kiosk_dine_in) != null
                && main.findViewById(R.id.kiosk_dine_in).isShown());
        main.findViewById(R.id.kiosk_dine_in).performClick();
        // Robolectric does not launch the activity itself; it records the intent, and this reads
        // it back.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(KioskOrderMakerActivity.class.getName(), started.getComponent().getClassName());
        // The order type travels as a JSON string extra, so it is decoded before the comparison.
        assertEquals(OrderType.DINE_IN, JsonUtils.fromJson(started.getStringExtra("EXTRA_NEW_ORDER_TYPE"), OrderType.class));
    }

    /** Both hidden right-hand corners held for more than 8 s reset the kiosk to its settings. */
    @Test
    public void holdingBothHiddenCornersOpensTheSettings() throws Exception {
        PosBackend.login("manager", "manager1");
        PosAccount.enableKioskMode();
        MainActivity main = PosBackend.open(null).get();
        KioskOrderMakerTest.waitFor(() -> main.getCurrentFragment() instanceof KioskHomeFragment);
        main.findViewById(R.id.hidden_right_top).setPressed(true);
        main.findViewById(R.id.hidden_right_bottom).setPressed(true);
        // Holds for 7 s of looper time, which is still under the 8 s threshold, so the welcome
        // must stay.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(true, main.getCurrentFragment() instanceof KioskHomeFragment);
        // Two more seconds bring the hold to 9 s, past 8 s, after which the settings screen must
        // appear.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        KioskOrderMakerTest.waitFor(() -> main.getCurrentFragment() instanceof SettingsFragment);
    }
}
