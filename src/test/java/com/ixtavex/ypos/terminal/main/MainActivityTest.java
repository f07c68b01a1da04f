package com.ixtavex.ypos.terminal.main;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsLogin() throws Exception {
        PosBackend.select();
        PosAccount.logout(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity, "LoginFragment");
    }

    /** Waits (at most 20 s) until a fragment of that name shows, at any depth. */
    static void waitFor(MainActivity activity, String name) throws InterruptedException {
        String names = "";
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            names = names(activity.getSupportFragmentManager().getFragments());
            if (names.contains(" " + name + " ")) return;
        }
        throw new AssertionError(name + " not shown; shown: " + names);
    }

    private static String names(java.util.List<Fragment> fragments) {
        StringBuilder names = new StringBuilder(" ");
        for (Fragment f : fragments) {
            names.append(f.getClass().getSimpleName()).append(' ');
            if (f.isAdded()) names.append(names(f.getChildFragmentManager().getFragments()));
        }
        return names.toString();
    }
}
