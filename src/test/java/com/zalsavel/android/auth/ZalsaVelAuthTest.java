/*
 * Runs the auth object end to end against a local payments server: a PKCE authorization-code
 * login, tokens kept in the platform account manager, a refresh after the server revokes the
 * access token, a config re-fetch after a server-side change, and the periodic sync job. setUp
 * builds a fresh server and auth object for each test and points the mobile service at the server
 * through a system property, which tearDown clears. The login and sync helpers turn the callback
 * APIs into blocking calls by polling with the shared await helper.
 */
package com.zalsavel.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.zalsavel.payments.android.PaymentsBackend.await;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.net.Uri;

import com.zalsavel.android.auth.dto.JwtKtKt;
import com.zalsavel.android.auth.model.AuthData;
import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.auth.services.MobileServiceImpl;
import com.zalsavel.android.auth.sync.ZalsaVelSyncService;
import com.zalsavel.payments.android.PaymentsBackend;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paymentsserver.OAuthHandler;
import paymentsserver.PaymentsServer;

@RunWith(RobolectricTestRunner.class)
public class ZalsaVelAuthTest {
    private PaymentsServer server;
    private Application app;
    private ZalsaVelAuth auth;

    @Before
    public void setUp() throws Exception {
        server = new PaymentsServer();
        // Set before the auth object is built, because the mobile service reads its base URL from
        // this property.
        System.setProperty(MobileServiceImpl.BASE_URL_PROPERTY, server.url("/mobile/"));
        app = RuntimeEnvironment.getApplication();
        auth = ZalsaVelAuth.Companion.builder().withContext(app).withClientId("ypos")
                .withRedirectUrl("zalsavel://oauth/callback").build();
    }

    @After
    public void tearDown() {
        System.clearProperty(MobileServiceImpl.BASE_URL_PROPERTY);
        server.stop();
    }

    /** The merchant logs in: the browser is played by a plain HTTP call that does not follow the redirect. */
    private AuthData login() throws Exception {
        Result<AuthData> outcome = PaymentsBackend.login(auth, new String[]{"READ:PAYMENT", "WRITE:PAYMENT"}, browser -> {
            // The authorize URL has to ask for the S256 PKCE method, and the server must answer
            // with a 302 redirect, which is visible because the call does not follow redirects.
            assertEquals("S256", Uri.parse(browser.getURL().toString()).getQueryParameter("code_challenge_method"));
            assertEquals(302, browser.getResponseCode());
        });
        // The outcome's string form is the assertion message, so a failed login shows its error.
        assertTrue(String.valueOf(outcome), outcome instanceof Result.Success);
        return ((Result.Success<AuthData>) outcome).getData();
    }

    private UserConfig sync(boolean force) throws InterruptedException {
        // The callback may run on another thread; the AtomicReference makes its result visible to
        // the polling test thread, and await keeps polling while it is still null.
        AtomicReference<Result<? extends UserConfig>> result = new AtomicReference<>();
        auth.syncUserConfig(r -> {
            result.set(r);
            return Unit.INSTANCE;
        }, force);
        // The cast assumes the sync succeeded; a failed result would throw ClassCastException.
        return ((Result.Success<? extends UserConfig>) await(result::get)).getData();
    }

    @Test
    public void merchantLogsInWithCodeAndPkceAndTokensAreKeptInTheAccount() throws Exception {
        AuthData data = login();

        assertEquals(OAuthHandler.MERCHANT_UUID, JwtKtKt.decodeAsJwt(data.getTokens().getAccessToken()).getUser().getUserId());
        assertEquals("Cafe Sample", data.getUserConfig().getUserInfo().getPublicName());
        AccountManager accounts = AccountManager.get(app);
        // Accounts are stored under the app's package name as the account type, and the first one
        // found is the merchant's.
        Account account = accounts.getAccountsByType(app.getPackageName())[0];
        // The refresh token is kept as the account's auth token of type "refreshToken".
        assertEquals(data.getTokens().getRefreshToken(), accounts.peekAuthToken(account, "refreshToken"));
        assertTrue(auth.isLoggedIn());
    }

    @Test
    public void revokedAccessTokenIsRefreshedOnA401() throws Exception {
        login();
        String revoked = auth.getAccessTokenOrNull();
        // After the server revokes the access tokens, the next call made with the old token is
        // rejected, which forces a refresh.
        server.oauth.revokeAccessTokens();

        // A forced sync hits the rejection, refreshes the token and still returns the config; the
        // access token held afterwards must differ from the revoked one.
        assertEquals("Cafe Sample", sync(true).getUserInfo().getPublicName());
        assertNotEquals(revoked, auth.getAccessTokenOrNull());
    }

    @Test
    public void revisitFetchesTheConfigAgainOnlyWhenItChanged() throws Exception {
        login();
        // An unforced sync first returns the current public name; after the server renames the
        // merchant, a second unforced sync must fetch the config again and return the new name.
        assertEquals("Cafe Sample", sync(false).getUserInfo().getPublicName());
        server.merchantApi.setPublicName("Cafe Renamed");

        assertEquals("Cafe Renamed", sync(false).getUserInfo().getPublicName());
    }

    @Test
    public void syncJobRunsEveryFifteenMinutesAndRefreshesTheConfig() throws Exception {
        // The job is already pending before any login, so it was scheduled while the auth object
        // was built in setUp; get(0) takes it to be the only pending job.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        // Fifteen minutes: 15 * 60 * 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(ZalsaVelSyncService.class.getName(), job.getService().getClassName());
        login();
        server.merchantApi.setPublicName("Cafe Renamed");

        ZalsaVelSyncService service = Robolectric.setupService(ZalsaVelSyncService.class);
        // A true return means the job goes on working in the background; the null parameters are
        // never read by the test.
        assertTrue(service.onStartJob(null));
        // await stops only on a non-null value, so the check returns null until the shadow service
        // reports that the job has finished.
        await(() -> shadowOf(service).getIsJobFinished() ? true : null);
        assertEquals("Cafe Renamed", ((Result.Success<UserConfig>) auth.getUserConfig()).getData().getUserInfo().getPublicName());
    }
}
