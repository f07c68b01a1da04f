/*
 * Logs in, switches the kiosk flag on, runs the refresh task once and waits until the stored
 * access token differs from the one saved before. It then checks that the refresh token changed as
 * well, and that a shift call through the earlier session still gets an answer.
 */
package com.ixtavex.ypos.terminal.common.util;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The kiosk's timed token refresh: the auth server's new tokens are kept and the session's next call uses them. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefresherTest {
    @After
    public void notKiosk() {
        // The kiosk flag is global, so it is reset for the tests that follow.
        BuildFlags.setKiosk(false);
    }

    @Test
    public void refreshReplacesTheTokensAndTheNextCallUsesThem() throws Exception {
        PosSession session = PosBackend.login("cashier", "cashier1");
        BuildFlags.setKiosk(true);
        String access = PosAccount.getCredentials().accessToken, refresh = PosAccount.getCredentials().refreshToken;
        RefreshRunnable.INSTANCE.run();
        // Idles the main looper until the new token is stored, failing after 20 s.
        for (long end = System.currentTimeMillis() + 20_000; access.equals(PosAccount.getCredentials().accessToken); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no refresh in 20 s");
            ShadowLooper.idleMainLooper();
        }
        assertNotEquals(refresh, PosAccount.getCredentials().refreshToken);
        assertNotNull(PosBackend.await(session.getCoreModule().getCashierShift()));
    }
}
