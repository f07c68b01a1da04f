/*
 * Checks two parts of the auth layer against a local payments server. The service URL repository
 * resolves the API and OAuth2 URLs through the mobile service, whose base URL comes from a system
 * property. After the first API URL is invalidated, the repository moves on to the other
 * registered one. The cookie storage wrapper writes a cookie it loaded back to storage with the
 * same expiry.
 */
package com.zalsavel.android.auth;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zalsavel.android.auth.repository.ServiceUriRepository;
import com.zalsavel.android.auth.repository.SessionRepositoryImpl;
import com.zalsavel.android.auth.services.MobileServiceImpl;
import com.zalsavel.android.net.CookiesStorage;
import com.zalsavel.android.net.CookiesStorageWrapper;
import com.zalsavel.android.net.HttpClient;
import com.zalsavel.android.net.HttpCookie;
import com.zalsavel.android.net.HttpUrl;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paymentsserver.PaymentsServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceUriRepositoryTest {
    @Test
    public void looksUpTheServiceUrlsAndMovesOnFromAnInvalidatedOne() throws Exception {
        PaymentsServer server = new PaymentsServer();
        server.mobileService.addService("Api", server.url("/api2/"));
        // The mobile service takes its base URL from this property, so it is set before the
        // repository is built; the finally block clears it so later tests in the same JVM do not
        // see it.
        System.setProperty(MobileServiceImpl.BASE_URL_PROPERTY, server.url("/mobile/"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            ServiceUriRepository services = ServiceUriRepository.Companion.create(
                    new MobileServiceImpl(HttpClient.Companion.builder().build(), false),
                    new ClientDataProvider(app, Locale.GERMANY, new SessionRepositoryImpl(app), "ypos", "zalsavel://oauth/callback"));

            // The cast assumes the lookup succeeded; a failed result would throw
            // ClassCastException and fail the test.
            HttpUrl api = ((Result.Success<HttpUrl>) services.getApiServiceUrl()).getData();
            assertEquals(server.url("/api/"), api.getUrl());
            assertEquals(server.url("/oauth2/"), ((Result.Success<HttpUrl>) services.getOAuth2ServiceUrl()).getData().getUrl());
            // Once the first API URL is invalidated, the next lookup must give the second API
            // service added to the mobile service above.
            services.invalidateUrl(api);
            assertEquals(server.url("/api2/"), ((Result.Success<HttpUrl>) services.getApiServiceUrl()).getData().getUrl());
        } finally {
            System.clearProperty(MobileServiceImpl.BASE_URL_PROPERTY);
            server.stop();
        }
    }

    /** A stored cookie written back a while after it was loaded keeps the expiry it had. */
    @Test
    public void committingTheCookiesKeepsTheirExpiry() throws Exception {
        // The expiry lies one minute ahead, so the cookie is still unexpired when it is committed
        // after the 1.5 s pause.
        long expiry = System.currentTimeMillis() + 60_000;
        HttpCookie[] saved = {new HttpCookie("session", "1", expiry, "127.0.0.1", "/", false)};
        CookiesStorageWrapper cookies = new CookiesStorageWrapper(new CookiesStorage() {
            public List<HttpCookie> load() { return List.of(saved); }
            // save overwrites the array slot that load hands out, so the assertion reads what
            // commit actually wrote.
            public void save(List<HttpCookie> list) { saved[0] = list.get(0); }
        });
        // Time passes between load and commit, so an expiry rebuilt from the current time would
        // differ from the stored one by at least 1500 ms.
        Thread.sleep(1_500);
        cookies.commit();
        assertEquals(expiry, saved[0].getExpiresAt());
    }
}
