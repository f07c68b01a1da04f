package com.zalsavel.android.auth;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zalsavel.android.auth.repository.ServiceUriRepository;
import com.zalsavel.android.auth.repository.SessionRepositoryImpl;
import com.zalsavel.android.auth.services.MobileServiceImpl;
import com.zalsavel.android.net.HttpClient;
import com.zalsavel.android.net.HttpUrl;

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
        System.setProperty(MobileServiceImpl.BASE_URL_PROPERTY, server.url("/mobile/"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            ServiceUriRepository services = ServiceUriRepository.Companion.create(
                    new MobileServiceImpl(HttpClient.Companion.builder().build(), false),
                    new ClientDataProvider(app, Locale.GERMANY, new SessionRepositoryImpl(app), "ypos", "zalsavel://oauth/callback"));

            HttpUrl api = ((Result.Success<HttpUrl>) services.getApiServiceUrl()).getData();
            assertEquals(server.url("/api/"), api.getUrl());
            assertEquals(server.url("/oauth2/"), ((Result.Success<HttpUrl>) services.getOAuth2ServiceUrl()).getData().getUrl());
            services.invalidateUrl(api);
            assertEquals(server.url("/api2/"), ((Result.Success<HttpUrl>) services.getApiServiceUrl()).getData().getUrl());
        } finally {
            System.clearProperty(MobileServiceImpl.BASE_URL_PROPERTY);
            server.stop();
        }
    }
}
