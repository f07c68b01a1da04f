/*
 * Checks the PIN lock that the drawer's logout button shows. Each test logs in as the manager,
 * opens the main activity on active orders, and logs out to the PIN lock fragment. Then each digit
 * is clicked by finding the button with that label anywhere in the content view. A cashier's PIN
 * must sign her in with a restricted Settings screen, while a wrong PIN must show a toast and keep
 * the lock.
 */
package com.ixtavex.ypos.terminal.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.AuthState;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The PIN lock (the drawer's Logout): the employee's PIN typed on the pin pad signs in again by PIN and unlocks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class PinLockTest {
    @Test
    public void cashierPinUnlocksTheTerminal() throws Exception {
        MainActivity activity = locked();
        type(activity, "2222");
        // The PIN login is asynchronous, so the state is polled until it is LOGGED before the
        // credentials are read.
        MainActivityTest.waitFor(activity, () -> PosAccount.getState() == AuthState.LOGGED);
        assertEquals("employee-2", PosAccount.getCredentials().employeeId);
        // the drawer is the cashier's: its header names her, its Settings are locked
        MainActivityTest.waitFor(activity, "ActiveOrdersFragment");
        MainActivityTest.openDrawer(activity);
        TextView employee = activity.findViewById(R.id.left_drawer).findViewById(R.id.employee_name);
        MainActivityTest.waitFor(activity, () -> "Carl Cashier".contentEquals(employee.getText()));
        MainActivityTest.tapRow(activity, activity.findViewById(R.id.left_drawer), activity.getString(R.string.settings));
        MainActivityTest.waitFor(activity, "SettingsFragment");
        // One row is all that the cashier's locked Settings screen lists.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.settings_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void wrongPinShowsTheErrorAndStaysLocked() throws Exception {
        MainActivity activity = locked();
        type(activity, "9999");
        MainActivityTest.waitFor(activity, () -> ShadowToast.getLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The state is read after the toast has appeared, so it reflects the answer to the wrong
        // PIN.
        assertEquals(AuthState.PIN_LOCK, PosAccount.updateState());
    }

    private static MainActivity locked() throws Exception {
        PosBackend.login("manager", "manager1");
        MainActivity activity = PosBackend.open(null).get();
        MainActivityTest.waitFor(activity, "ActiveOrdersFragment");
        MainActivityTest.openDrawer(activity);
        activity.findViewById(R.id.logout_button).performClick();
        MainActivityTest.waitFor(activity, "PinLockFragment");
        return activity;
    }

    public static void type(MainActivity activity, String pin) {
        // Each digit gets its own search from the root; a digit with no matching button gives
        // null, and the click then throws NullPointerException.
        for (char digit : pin.toCharArray()) key(activity.findViewById(android.R.id.content), String.valueOf(digit)).performClick();
    }

    private static View key(View view, String label) {
        // A depth-first search returns the first Button whose text equals the label, so the
        // earliest matching key in view order wins.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = key(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
}
