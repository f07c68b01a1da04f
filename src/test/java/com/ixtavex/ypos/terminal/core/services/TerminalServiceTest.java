/*
 * Runs waiter mode's background service under Robolectric, then marks a fresh order prepared
 * through the kitchen endpoint as another user would. Robolectric only records started services,
 * so the service intent is taken from the application's queue and driven by hand. The cashier
 * creates a take-out order, and a manager token posts SetOrderPrepared for it. The test then pumps
 * the main looper until a notification titled with the order number appears.
 */
package com.ixtavex.ypos.terminal.core.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.auth.api.AuthService;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/** Waiter mode's poll of order events: an order another employee marks prepared shows a notification. */
@RunWith(RobolectricTestRunner.class)
public class TerminalServiceTest {
    @After
    public void noWaiterMode() {
        // Waiter mode is a stored setting, so it is reset for later tests.
        AppSettings.setWaiterMode(false);
    }

    @Test
    public void preparedOrderOfTheKitchenShowsANotification() throws Exception {
        // Set before login, because the service is looked for among the services that login
        // starts.
        AppSettings.setWaiterMode(true);
        String base = PosBackend.select();
        PosSession session = PosBackend.login("cashier", "cashier1");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips any other service started at login until TerminalService's intent is found.
        while (started != null && !TerminalService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Calls create() and then onStartCommand with flags 0 and start id 1. One second of
        // main-looper time afterwards lets the service's start-up work run.
        Robolectric.buildService(TerminalService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        Store store = new Store();
        store.id = session.getCredentials().terminalInfo.storeId;
        Order order = PosBackend.await(session.getPaymentModule().createOrder(UUID.randomUUID().toString(), OrderType.TAKE_OUT, store, OrderService.SaleMode.NORMAL));
        // A separate manager login supplies the token of another employee for the kitchen request.
        String manager = PosBackend.await(AuthService.getInstance().login("demo", "manager", "manager1")).getAccessToken();
        HttpURLConnection kitchen = (HttpURLConnection) new URL(base + "/KitchenService.svc/json/SetOrderPrepared").openConnection();
        // With setDoOutput(true), HttpURLConnection sends a POST once the body is written.
        kitchen.setDoOutput(true);
        // The tenant and the manager's token go in request headers.
        kitchen.setRequestProperty("Tenant", "demo");
        kitchen.setRequestProperty("UserToken", manager);
        try (OutputStream out = kitchen.getOutputStream()) {
            out.write(("{\"OrderId\":\"" + order.orderId + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, kitchen.getResponseCode());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // For order 17 the expected title is "Order number: 17".
        String title = "Order number: " + order.number;
        // Polls for up to 20 s, giving the service a second of main-looper time each round. The
        // failure message lists the titles seen.
        for (long end = System.currentTimeMillis() + 20_000; !titles(notifications).contains(title); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(titles(notifications) + " without " + title);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    private static String titles(NotificationManager notifications) {
        StringBuilder titles = new StringBuilder();
        // Joins every posted notification's title with a '|' after each, giving "A|B|". A missing
        // title appears as null.
        for (Notification n : shadowOf(notifications).getAllNotifications()) titles.append(n.extras.get(Notification.EXTRA_TITLE)).append('|');
        return titles.toString();
    }
}
