/*
 * Reads the shift once while online, so a copy is kept. It then points the app at a local port
 * with nothing listening and opens a new session with the saved credentials. That session's shift
 * must have the same start time as the online one.
 */
package com.ixtavex.ypos.terminal.core.offline;

import static org.junit.Assert.assertEquals;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.models.CashierShift;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** The offline cache: with the server out of reach, the shift comes from the copy the last answer left. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    @After
    public void backOnline() throws Exception {
        // Restores the default endpoint for later tests.
        PosBackend.select();
    }

    @Test
    public void withoutNetworkTheCachedShiftIsUsed() throws Exception {
        PosSession online = PosBackend.login("cashier", "cashier1");
        CashierShift shift = PosBackend.await(online.getCoreModule().getCashierShift());

        int closed;
        // Binding port 0 takes a free port, and closing the socket frees it again, so calls to
        // that port find no server.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ServerEndpoints.setSelected(PosBackend.endpoint("http://127.0.0.1:" + closed));
        PosSession offline = new PosSession("offline", PosAccount.getCredentials());
        assertEquals(shift.startTime.getMillis(), PosBackend.await(offline.getCoreModule().getCashierShift()).startTime.getMillis());
    }
}
