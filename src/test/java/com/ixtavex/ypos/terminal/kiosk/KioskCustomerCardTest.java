/*
 * Checks the kiosk's customer step when a card reader that types like a keyboard is used. With the
 * customer setting on, the cart's Next leads to a screen that offers Customer, and that dialog
 * shows the read-card prompt. A character string is turned into key events, each event is tagged
 * with a named fake input device, and all are dispatched to the dialog's window. The test then
 * expects the dialog to close and the same customer to be set on the presenter and on its order.
 */
package com.ixtavex.ypos.terminal.kiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.kiosk.activities.KioskOrderMakerActivity;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;

/** The kiosk cart's customer choice: the dialog waits for a loyalty card; a card swiped on a keyboard card reader puts its customer on the order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class KioskCustomerCardTest {
    /**
     * Both values live in static settings that outlive the activity, so they are put back after
     * every test, whether it passes or fails.
     */
    @After
    public void reset() {
        BuildFlags.setKiosk(false);
        AppSettings.setKioskSelectCustomer(false);
    }

    @Test
    public void cardReadChoosesTheCustomer() throws Exception {
        AppSettings.setKioskSelectCustomer(true);
        KioskOrderMakerActivity kiosk = KioskOrderMakerTest.startKiosk();
        kiosk.findViewById(R.id.cart_container).findViewById(R.id.kiosk_next_button).performClick();
        OrderMakerTest.tap(kiosk.findViewById(R.id.fragmentContainer), kiosk.getString(R.string.customer));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Waiting for the prompt text makes sure the dialog is in its card-reading state before
        // any keys are sent.
        OrderMakerTest.waitFor(dialog.findViewById(R.id.label), kiosk.getString(R.string.kiosk_read_customer_card));
        // the card swiped on a keyboard card reader: the card's track with its number, then Enter
        InputDevice reader = ShadowInputDevice.makeInputDeviceNamed("card reader");
        shadowOf(reader).setVendorId(0x05e0);
        // getEvents turns each character into key down and up events, adding modifier keys where a
        // character needs them. The dialog therefore receives the whole string as typed keys,
        // ending with the newline's Enter.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(";1000001=?\n".toCharArray())) {
            // Each event is tagged with the reader so that the handler sees it coming from that
            // device.
            shadowOf(key).setDevice(reader);
            dialog.getWindow().getDecorView().dispatchKeyEvent(key);
        }
        KioskOrderMakerTest.waitFor(() -> !dialog.isShowing());
        // Both are checked because choosing the customer must also set it on the current order.
        assertEquals("customer-1", kiosk.getPresenter().getCustomer().customerId);
        assertEquals("customer-1", kiosk.getPresenter().getOrder().customer.customerId);
    }
}
