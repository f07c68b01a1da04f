/*
 * Runs check-in's ID verification end to end on a signed-in manager session. It opens the main
 * screen, goes to check-in, searches by phone and opens the customer, who starts Not Verified. It
 * taps Verify and checks the reference in the scan activity's intent. It then answers that
 * activity with a result extra keyed by the verification helper's provider name, and waits for
 * Verified. The local waitFor polls a condition and idles the main looper in between.
 */
package com.ixtavex.ypos.terminal.checkin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.address.NavDrawerItem;
import com.ixtavex.ypos.terminal.common.verification.VerificationHelperHolder;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.order.fragments.ActiveOrdersFragment;
import com.ixtavex.ypos.terminal.selling.OrderMakerTest;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Check-in (shown as the nav drawer's item does; its flag, isAqua, stays off): a customer found by
 * phone, Verify starts the ID scan, the scan's reference goes to the back-end and the polled
 * customer shows verified.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    @Test
    public void customerVerifiedByTheIdScan() throws Exception {
        // Login selects the local back-end and leaves a session with an open shift, so the main
        // screen opens ready to navigate.
        PosBackend.login("manager", "manager1");
        MainActivity main = PosBackend.open(null).get();
        waitFor(() -> main.getCurrentFragment() instanceof ActiveOrdersFragment);
        main.navigateTo(NavDrawerItem.CHECK_IN, false, false);
        waitFor(() -> main.findViewById(R.id.search_edit_text) != null);
        ((EditText) main.findViewById(R.id.search_edit_text)).setText("900001");
        OrderMakerTest.tap(main.findViewById(R.id.recycler_view), "Alice Smith");
        waitFor(() -> main.findViewById(R.id.verification_state) != null);
        OrderMakerTest.waitFor(main.findViewById(R.id.verification_state), "Not Verified");

        main.findViewById(R.id.action_button_accent).performClick();
        // Verify starts an activity for result. Its intent carries the customer's internal
        // reference, which is 1000001 for the customer found above.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("1000001", scan.intent.getStringExtra("customerInternalReference"));
        // the customer's ID scanned: the scan's answer with its reference
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(VerificationHelperHolder.getHelper().getProviderName(), "scan-1"));
        // The result is delivered through receiveResult, so the screen handles it as a returning
        // activity would.
        OrderMakerTest.waitFor(main.findViewById(R.id.verification_state), "Verified");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass. A false condition throws AssertionError once
        // 20 s have passed; otherwise the main looper is idled and the loop sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in 20 s");
            ShadowLooper.idleMainLooper();
        }
    }
}
