package com.ixtavex.ypos.terminal;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.auth.api.AuthService;
import com.ixtavex.ypos.terminal.auth.model.Credentials;
import com.ixtavex.ypos.terminal.core.AgreementUrls;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.fixers.TerminalRepository;
import com.ixtavex.ypos.terminal.core.models.CashierShift;
import com.ixtavex.ypos.terminal.core.models.ILoginResponse;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Terminal;

import android.content.Intent;

import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import posserver.PosServer;
import rx.Single;

/**
 * The POS back-end stand-in (stubs/posserver) on 127.0.0.1 for the app's tests: one server for the
 * test class loader, selected through the app's own endpoint setting (ServerEndpoints.setSelected).
 * Logins: tenant "demo", manager/manager1 (PIN 1111), cashier/cashier1 (PIN 2222).
 */
public final class PosBackend {
    private static PosServer server;
    private static final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    private PosBackend() {
    }

    /** Starts the server once and selects it as the app's back-end; gives its base URL. */
    public static synchronized String select() throws IOException {
        closeScreens();
        if (server == null) server = new PosServer(0, Paths.get("stubs/posserver/data.json"));
        String base = server.url();
        ServerEndpoints.setSelected(endpoint(base));
        return base;
    }

    /** Starts MainActivity (with the intent's extras, if any); the next test's select() ends it. */
    public static ActivityController<MainActivity> open(Intent intent) {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent);
        opened.add(screen);
        return screen.setup();
    }

    /** Ends the screens an earlier test opened, so that their session observers don't outlive it. */
    private static void closeScreens() {
        for (ActivityController<MainActivity> screen : opened) {
            try {
                if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
            } catch (IllegalStateException e) {
                // Its onDestroy has run; only its window's removal failed, as the reset between the
                // tests dropped the layout pass (and its queue barrier) that the window had scheduled.
            }
        }
        opened.clear();
    }

    /** An endpoint whose hosts are all the given base URL (id 10: a production-like region). */
    public static ServerEndpoints.Endpoint endpoint(String base) {
        return new ServerEndpoints.Endpoint(10, R.string.develop, base + "/",
                base + "/OrderService.svc/json/", base + "/TerminalService.svc/json/",
                base + "/KitchenService.svc/json/", base + "/", TerminalVersion.V6_0_0,
                "1", "US", "New York", AgreementUrls.vendor);
    }

    /**
     * Signs in to tenant "demo" as the app does (AuthService.login, PosAccount.addAccount), registers
     * a new terminal to the first store (InitialSetupFragment's saveTerminal and updateTerminal) and
     * opens its shift with the cashier in (MainActivity's closeShift and cashierIn): the session is
     * ready to sell.
     */
    public static PosSession login(String login, String password) throws Exception {
        select();
        ILoginResponse response = await(AuthService.getInstance().login("demo", login, password));
        PosAccount.addAccount(new PosAccount(login), new Credentials(response.getAccessToken(),
                response.getRefreshToken(), "demo", response.getEmployeeId()), RuntimeEnvironment.getApplication());
        PosSession session = PosAccount.getSession();
        TerminalRepository terminals = session.getSyncModule();
        Store store = await(terminals.getStores()).get(0);
        Terminal terminal = Terminal.generateNew("Test " + login, store.id);
        terminal.terminalId = UUID.randomUUID().toString();
        PosAccount.updateTerminal(terminal, await(terminals.saveTerminal(terminal)), store, false);
        CashierShift shift = await(session.getCoreModule().getCashierShift());
        if (shift == null || shift.ended) {
            await(session.getShiftManager().closeShift());
            await(session.getCashDrawerModule().cashierIn(0.0, true));
        }
        return session;
    }

    /** The value of the Single, running the main looper while it waits (at most 20 s). */
    public static <T> T await(Single<T> single) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        single.subscribe(value -> result.set(new Object[] {value}), result::set);
        for (long end = System.currentTimeMillis() + 20_000; result.get() == null; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in 20 s");
            ShadowLooper.idleMainLooper();
        }
        if (result.get() instanceof Throwable) throw new AssertionError((Throwable) result.get());
        @SuppressWarnings("unchecked") T value = (T) ((Object[]) result.get())[0];
        return value;
    }
}
