/*
 * Drives the kiosk order maker under Robolectric at a landscape tablet size. KioskOrderMakerTest's
 * starter opens the activity, and OrderMakerTest's tap helper picks a category and then an item by
 * their visible text. The test then steps through the modifiers dialog with its single action
 * button and checks the resulting order, not only the screen.
 */
package com.ixtavex.ypos.terminal.kiosk;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.kiosk.activities.KioskOrderMakerActivity;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The kiosk order maker: an item tapped opens its modifiers (the kiosk modifiers dialog); chosen, it goes into the cart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class KioskCartTest {
    /**
     * Runs after each test, pass or fail, so that a kiosk flag held by the static BuildFlags
     * setter does not stay on for other tests in the same run.
     */
    @After
    public void notKiosk() {
        BuildFlags.setKiosk(false);
    }

    @Test
    public void itemWithItsModifierChosenGoesIntoTheCart() throws Exception {
        KioskOrderMakerActivity kiosk = KioskOrderMakerTest.startKiosk();
        OrderMakerTest.tap(kiosk.findViewById(R.id.menu_categories), "Drinks");
        OrderMakerTest.tap(kiosk.findViewById(R.id.menu_items), "Espresso");
        // The dialog opens some time after the tap, so the test polls until one exists before
        // reading it.
        KioskOrderMakerTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog modifiers = ShadowDialog.getLatestDialog();
        // Oat milk's "+", then Next (the milk group is done) and Done (the item goes into the cart)
        ((View) OrderMakerTest.waitFor(modifiers.findViewById(R.id.content_ui), "Oat milk").getParent().getParent())
                .findViewById(R.id.commonModifierAdd).performClick();
        // One action button changes its label with the step: Next while a modifier group remains,
        // then Done. So the same view is checked and clicked twice.
        Button action = modifiers.findViewById(R.id.action_button);
        assertEquals(kiosk.getString(R.string.next), action.getText().toString());
        action.performClick();
        // Runs the main looper's queued work so the button's label has turned to Done before it is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(kiosk.getString(R.string.done), action.getText().toString());
        action.performClick();
        KioskOrderMakerTest.waitFor(() -> !modifiers.isShowing());
        OrderMakerTest.waitFor(kiosk.findViewById(R.id.cart_container), "Espresso");
        // The order's first item must carry the chosen modifier's id as its first common modifier,
        // so the modifier reached the model and not just the cart view.
        assertEquals("mod-oat", kiosk.getPresenter().getOrder().orderItems.get(0).commonModifiers.get(0).modifierId);
    }
}
