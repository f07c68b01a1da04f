/*
 * Shared fixture for the payment tests. The constructor starts a local payments server with a
 * card-payment handler and points the mobile service at it. It then builds the auth object from
 * the app's client id and redirect resources, logs the merchant in, builds AppInfo and a Network
 * whose clients carry that auth, and reports Wi-Fi as connected. Callers must call stop to clear
 * the base URL property and stop the server. await is the polling helper used across the tests,
 * and the static login drives the OAuth screen with a plain HTTP call standing in for a browser.
 */
package com.zalsavel.payments.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import com.ixtavex.ypos.terminal.R;
import com.zalsavel.android.auth.OAuthActivity;
import com.zalsavel.android.auth.Result;
import com.zalsavel.android.auth.ZalsaVelAuth;
import com.zalsavel.android.auth.model.AuthData;
import com.zalsavel.android.auth.services.MobileServiceImpl;
import com.zalsavel.android.commons.network.Network;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.readers.core.network.NetworkClientImpl;
import com.zalsavel.payments.android.readers.core.network.service.ServiceUrlsManagerImpl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import kotlin.Unit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import paymentsserver.CardPaymentHandler;
import paymentsserver.PaymentsServer;

/** The payments server stand-in with a logged-in merchant, and the SDK's network on it. */
public final class PaymentsBackend {
    public final PaymentsServer server;
    public final CardPaymentHandler payments;
    public final Application app = RuntimeEnvironment.getApplication();
    public final ZalsaVelAuth auth;
    public final AppInfo appInfo;
    public final Network network;
    /** What the merchant's login returned. */
    public AuthData authData;

    public PaymentsBackend() throws Exception {
        server = new PaymentsServer();
        payments = CardPaymentHandler.add(server);
        // The property must be set before the auth object is built and the merchant logs in.
        System.setProperty(MobileServiceImpl.BASE_URL_PROPERTY, server.url("/mobile/"));
        // The client and redirect the app's ZalsaVel pin pad sets the SDK up with.
        auth = ZalsaVelAuth.Companion.builder().withContext(app).withClientId(app.getString(R.string.zalsavel_client_terminal_id))
                .withRedirectUrl(app.getString(R.string.zalsavel_redirect_url_scheme_terminal) + "://" + app.getString(R.string.zalsavel_redirect_url_host)).build();
        // The login needs only the auth object, so it runs before AppInfo and the network exist;
        // authData is set from here on.
        login();
        // The package's version name is set before AppInfo is built from the app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        appInfo = AppInfo.Companion.invoke(app, "device-1");
        // Each network client is built with the logged-in auth and this AppInfo.
        network = Network.Companion.create(app, (url, headers, scope) -> new NetworkClientImpl(url, headers, scope, auth, appInfo),
                new ServiceUrlsManagerImpl(appInfo, Platform.Companion.getInfo(), Platform.Companion.getClock()),
                Platform.Companion.getVersion());
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network is given Wi-Fi capabilities and every registered callback hears it
        // become available; nothing here idles the main looper, so work those callbacks post runs
        // at the next await.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
    }

    public void stop() {
        System.clearProperty(MobileServiceImpl.BASE_URL_PROPERTY);
        server.stop();
    }

    /**
     * Each round idles the main looper and then reads the value, returning as soon as it is
     * non-null. With 1500 rounds and a 20 ms sleep, it gives up after at least 30 s by throwing
     * AssertionError. A Boolean false also ends the wait, which is why callers map "not yet" to
     * null.
     */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T current = value.get();
            if (current != null) return current;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The merchant logs in; the redirect reaches the OAuth screen through the manifest's callback. */
    private void login() throws Exception {
        // The redirect's Location must resolve through the manifest to an entry whose target
        // activity is the OAuth screen.
        Result<AuthData> result = login(auth, new String[]{"READ:PAYMENT", "WRITE:PAYMENT"}, browser ->
                assertEquals(OAuthActivity.class.getName(), new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")))
                        .resolveActivityInfo(app.getPackageManager(), 0).targetActivity));
        assertTrue(result instanceof Result.Success);
        authData = ((Result.Success<AuthData>) result).getData();
    }

    /** What a test checks of the browser's call on the authorize URL before its redirect goes back to the app. */
    public interface Browsed {
        void check(HttpURLConnection browser) throws Exception;
    }

    /**
     * The merchant logs in through the SDK's OAuth screen; the browser is a plain HTTP call on the
     * authorize URL that does not follow the redirect, and the redirect goes back to the OAuth screen.
     * Gives what the login returned.
     */
    public static Result<AuthData> login(ZalsaVelAuth auth, String[] scopes, Browsed browsed) throws Exception {
        // A plain activity set up only so that login has something to start the OAuth screen from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Result<AuthData>> result = new AtomicReference<>();
        auth.login(activity, Color.BLACK, scopes, r -> {
            result.set(r);
            return Unit.INSTANCE;
        });
        // The intent that login starts is captured and then replayed below into a real OAuth
        // screen.
        Intent container = await(() -> shadowOf(activity).getNextStartedActivity());
        ActivityController<OAuthActivity> oauth = Robolectric.buildActivity(OAuthActivity.class, container).setup();
        // Once set up, the OAuth screen starts the browser intent, and that intent's data is the
        // authorize URL.
        Uri authorize = shadowOf(oauth.get()).getNextStartedActivity().getData();
        HttpURLConnection browser = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        // Because the redirect is not followed, the callback URI with the authorization result
        // stays readable in the Location header.
        browser.setInstanceFollowRedirects(false);
        // Reading the response code sends the request.
        browser.getResponseCode();
        browsed.check(browser);
        // The callback URI is delivered to the running OAuth screen as a new intent, in the way a
        // browser coming back to the app would deliver it.
        oauth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
        // Blocks until the login callback has stored its result.
        return await(result::get);
    }
}
