/*
 * Covers two branches of the shift check that runs when the main activity opens. In one, login
 * happens while the stub server's clock is set a day back, so the shift starts 25 hours early; the
 * app asks for a reopen, and the cashier-in screen opens a new shift. In the other, the shift is
 * ended on the server without the app knowing, then End shift is tapped and the not-opened dialog
 * is expected. Both tests read the server's latest cashier shift synchronously through the same
 * helper.
 */
package com.ixtavex.ypos.terminal.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.CashierShift;
import com.ixtavex.ypos.terminal.hardware.Screen;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import posserver.PosServer;

/** The shift check's other branches: a shift opened a day earlier, and a cashier not opened. */
@RunWith(RobolectricTestRunner.class)
public class ShiftCheckTest {
    @Test
    public void expiredShiftIsReopenedByTheCashierIn() throws Exception {
        // -25 * 3600_000L is 90,000,000 ms, a full hour more than a day, so the shift's start is
        // clearly on the previous day.
        PosServer.setClockAhead(-25 * 3600_000L); // the shift opens on the server's clock of a day earlier
        PosSession session;
        try {
            session = PosBackend.login("manager", "manager1");
        } finally {
            PosServer.setClockAhead(0);
        }
        TerminalApi api = session.getCoreModule().getService();
        lastShift(api); // an answer on today's server clock sets the app's clock back from the day before
        MainActivity activity = PosBackend.open(null).get();
        String reopen = activity.getString(R.string.reopen_shift_is_required);
        ((AlertDialog) Screen.dialog(reopen)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.waitFor(activity, "CashDrawerCashierInFragment");
        ((TextView) activity.findViewById(R.id.edit_text_amount)).setText("0");
        activity.findViewById(R.id.action_button).performClick();
        MainActivityTest.waitFor(activity, () -> {
            CashierShift shift = lastShift(api);
            // A shift counts as the new one when it is not ended and started within the last hour;
            // the old one, started 25 hours earlier, fails that test.
            return !shift.ended && shift.startTime.isAfter(System.currentTimeMillis() - 3600_000L);
        });
        // the app takes the answer and shows the drawer's summary (no answer is left to come in after the test)
        MainActivityTest.waitFor(activity, "CashDrawerSummaryFragment");
    }

    @Test
    public void shiftEndedElsewhereShowsCashierNotOpened() throws Exception {
        PosSession session = PosBackend.login("manager", "manager1");
        MainActivity activity = EndShiftTest.openWithOrdersClosed(session);
        TerminalApi api = session.getCoreModule().getService();
        // The shift is ended directly through the API, so the open activity still treats it as
        // open.
        PosBackend.await(ApiCallback.observe(() -> api.endShift(BigDecimal.ZERO)));
        assertTrue(lastShift(api).ended);
        activity.findViewById(R.id.end_shift_button).performClick();
        String notOpened = activity.getString(R.string.cashier_is_not_opened);
        AlertDialog[] dialog = new AlertDialog[1];
        // All shown dialogs are searched for the message, because a later dialog may have been
        // shown over it.
        MainActivityTest.waitFor(activity, () -> {
            for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
                TextView message = shown.findViewById(R.id.dialogMessage);
                if (shown.isShowing() && message != null && notOpened.contentEquals(message.getText())) dialog[0] = (AlertDialog) shown;
            }
            return dialog[0] != null;
        });
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog must close after its positive button is clicked, before the end-shift
        // fragment is awaited.
        assertFalse(dialog[0].isShowing());
        MainActivityTest.waitFor(activity, "EndShiftFragment");
    }

    private static CashierShift lastShift(TerminalApi api) {
        try {
            // Checked exceptions from the await become AssertionError, so this helper can run
            // inside waitFor's BooleanSupplier lambda.
            return PosBackend.await(ApiCallback.observe(api::getLastCashierShift)).value;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
