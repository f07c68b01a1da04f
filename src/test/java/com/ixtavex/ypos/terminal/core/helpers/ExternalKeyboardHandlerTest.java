/*
 * Opens a new order on the order maker screen, taps the gift card button, and feeds key events
 * from a fake input device straight to the activity: digits and then Enter, each sent down and up.
 * After the main looper runs, the card number field must hold the digits without the Enter. The
 * scanner setting is switched on first and off afterwards, and the order maker test's own cleanup
 * runs after this one.
 */
package com.ixtavex.ypos.terminal.core.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * A barcode scanner typing as an external keyboard: its keys up to Enter become one code, which the
 * screen that asks for one takes (the order maker's gift card screen: the card's number).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class ExternalKeyboardHandlerTest {
    @After
    public void end() {
        AppSettings.setBarcodeScannerMsrEnabled(false);
        new OrderMakerTest().end();
    }

    @Test
    public void scannedCodeReachesTheGiftCardScreen() throws Exception {
        AppSettings.setBarcodeScannerMsrEnabled(true);
        OrderMakerActivity activity = OrderMakerTest.newOrder();
        OrderMakerTest.tap(activity.findViewById(R.id.fragment_bottom_panel), activity.getString(R.string.gift_card));
        InputDevice scanner = ShadowInputDevice.makeInputDeviceNamed("scanner");
        shadowOf(scanner).setVendorId(0x05e0);
        for (char c : "5000001\n".toCharArray()) {
            // Digit key codes run in order from KEYCODE_0, so '5' maps to KEYCODE_0 + 5, which is
            // KEYCODE_5; the newline maps to Enter.
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + c - '0';
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(0, 0, action, key, 0);
                // Each event is marked as coming from the scanner device.
                shadowOf(event).setDevice(scanner);
                // The activity must consume every key, down and up alike.
                assertTrue(activity.dispatchKeyEvent(event));
            }
        }
        // Lets queued main-thread work finish before the field is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("5000001", ((TextView) activity.findViewById(R.id.gift_card_number)).getText().toString());
    }
}
