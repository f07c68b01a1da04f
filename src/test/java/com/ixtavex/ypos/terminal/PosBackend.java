package com.ixtavex.ypos.terminal;

import com.ixtavex.ypos.terminal.core.AgreementUrls;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;

import java.io.IOException;
import java.nio.file.Paths;

import posserver.PosServer;

/**
 * The POS back-end stand-in (stubs/posserver) on 127.0.0.1 for the app's tests: one server for the
 * test class loader, selected through the app's own endpoint setting (ServerEndpoints.setSelected).
 * Logins: tenant "demo", manager/manager1 (PIN 1111), cashier/cashier1 (PIN 2222).
 */
public final class PosBackend {
    private static PosServer server;

    private PosBackend() {
    }

    /** Starts the server once and selects it as the app's back-end; gives its base URL. */
    public static synchronized String select() throws IOException {
        if (server == null) server = new PosServer(0, Paths.get("stubs/posserver/data.json"));
        String base = server.url();
        ServerEndpoints.setSelected(endpoint(base));
        return base;
    }

    /** An endpoint whose hosts are all the given base URL (id 10: a production-like region). */
    public static ServerEndpoints.Endpoint endpoint(String base) {
        return new ServerEndpoints.Endpoint(10, R.string.develop, base + "/",
                base + "/OrderService.svc/json/", base + "/TerminalService.svc/json/",
                base + "/KitchenService.svc/json/", base + "/", TerminalVersion.V6_0_0,
                "1", "US", "New York", AgreementUrls.vendor);
    }
}
