/*
 * Walks a cashier through the navigation drawer's footer buttons against the server. The test
 * opens MainActivity on the end-shift screen. Each call to tap clicks a button, retries while a
 * toast shows, and waits for the label that the next step needs. Between steps, state reads the
 * server's clock state to confirm each change. The sequence first brings the user to clocked out,
 * then clocks in, starts and ends a break, clocks out, and logs out to the PIN lock.
 */
package com.ixtavex.ypos.terminal.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.AuthState;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.UserClockState;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The drawer's footer: clock in, break, resume, clock out (the server keeps the state), logout. */
@RunWith(RobolectricTestRunner.class)
public class DrawerFooterTest {
    @Test
    public void clockInBreakResumeClockOutThenLogout() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        // Action extra 1 is the same one EndShiftTest opens with, and the end-shift screen is
        // awaited below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_MAIN_ACTIVITY_ACTION", 1);
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = screen.get();
        MainActivityTest.waitFor(activity, "EndShiftFragment"); // a screen under the drawer
        TextView clock = activity.findViewById(R.id.clock_in_out_button);
        TextView pause = activity.findViewById(R.id.break_button);
        // Normalises the start: if the server says clocked in, one tap clocks out so the button
        // reads Clock in.
        if (state(session).isClockIn) tap(clock, R.string.clock_in);
        // This tap clocks in, after which the button reads Clock out.
        tap(clock, R.string.clock_out);
        assertEquals(true, state(session).isClockIn);
        // Starting a break turns the break button into Resume.
        tap(pause, R.string.resume);
        assertEquals(true, state(session).isBreakStart);
        tap(pause, R.string.str_break);
        tap(clock, R.string.clock_in);
        assertEquals(false, state(session).isClockIn);
        activity.findViewById(R.id.logout_button).performClick();
        MainActivityTest.waitFor(activity, "PinLockFragment");
        assertEquals(AuthState.PIN_LOCK, PosAccount.getState());
        screen.pause().stop().destroy(); // its observers end with it
    }

    /** Taps the button until it is taken (not "operation in progress"), then waits until it reads the given text. */
    private static void tap(TextView button, int then) throws InterruptedException {
        // Waits until the button is enabled and has a label before the first click.
        waitFor(() -> button.isEnabled() && button.getText().length() > 0);
        // A click that raises a new toast is taken as refused. The loop then idles 100 ms and
        // sleeps 50 ms before clicking again, and stops on the first click that shows no toast.
        for (int shown = ShadowToast.shownToastCount(); ; shown = ShadowToast.shownToastCount()) {
            button.performClick();
            if (ShadowToast.shownToastCount() == shown) break;
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        String text = button.getContext().getString(then);
        waitFor(() -> text.contentEquals(button.getText()));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not in 20 s");
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the clock state is asked at most once a second
        }
    }

    private static UserClockState state(PosSession session) throws Exception {
        TerminalApi api = session.getCoreModule().getService();
        // observe wraps the API call and await blocks until its reply, so the state comes from the
        // server and not from the button.
        return PosBackend.await(ApiCallback.observe(api::getCurrentUserClockState)).value;
    }
}
