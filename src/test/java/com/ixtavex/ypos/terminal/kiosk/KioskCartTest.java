package com.ixtavex.ypos.terminal.kiosk;

import static org.junit.Assert.assertEquals;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.kiosk.activities.KioskOrderMakerActivity;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The kiosk order maker: an item tapped opens its modifiers (the kiosk modifiers dialog). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class KioskCartTest {
    @After
    public void notKiosk() {
        com.ixtavex.ypos.terminal.core.helpers.BuildFlags.setKiosk(false);
    }

    @Test
    public void tappedItemOpensItsModifiers() throws Exception {
        KioskOrderMakerActivity kiosk = KioskOrderMakerTest.startKiosk();
        OrderMakerTest.tap(kiosk.findViewById(R.id.menu_categories), "Drinks");
        OrderMakerTest.tap(kiosk.findViewById(R.id.menu_items), "Espresso");
        KioskOrderMakerTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        OrderMakerTest.waitFor(ShadowDialog.getLatestDialog().findViewById(R.id.content_ui), "Oat milk");
        assertEquals(true, ShadowDialog.getLatestDialog().findViewById(R.id.action_button).isShown());
    }
}
