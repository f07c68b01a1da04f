/*
 * Looks up service URLs for a client. getServiceUrls builds a POST request to the serviceurls path
 * under a base URL, attaches the API version header and the client info as a JSON body, and runs
 * it through the injected HttpClient. The base URL comes from a system property, or from a debug
 * or release address chosen by the isDebug flag given at construction. Any exception raised while
 * building or executing the request is caught and returned as a Failure rather than thrown.
 */
package com.zalsavel.android.auth.services;

import com.zalsavel.android.auth.Result;
import com.zalsavel.android.auth.dto.ClientInfo;
import com.zalsavel.android.auth.dto.ServiceUrlsResponsePayload;
import com.zalsavel.android.net.HttpClient;
import com.zalsavel.android.net.HttpMethod;
import com.zalsavel.android.net.HttpUrl;
import com.zalsavel.android.net.JsonBody;
import com.zalsavel.android.net.Request;
import com.zalsavel.android.net.RequestKt;
import com.zalsavel.android.net.Response;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Reflection;

import org.jetbrains.annotations.NotNull;

public final class MobileServiceImpl implements MobileService {
    private final HttpClient httpClient;
    private final boolean isDebug;

    public static final String DEBUG_URL = "https://mobile.staging-host.example/mobile/";
    public static final String RELEASE_URL = "https://mobile.service-host.example/mobile/";
    /** Setting that points the SDK at another mobile service, such as one on this machine. */
    public static final String BASE_URL_PROPERTY = "zalsavel.mobile.url";

    public static final int API_VERSION = 22;
    public static final String API_VERSION_HEADER_NAME = "API-Version";

    public static final Companion Companion = new Companion();

    private String getBaseUrl() {
        // The property is read on every call, so a value set at runtime applies to the next
        // request; isDebug picks the address only when the property is unset.
        return System.getProperty(BASE_URL_PROPERTY, isDebug ? DEBUG_URL : RELEASE_URL);
    }

    public MobileServiceImpl(@NotNull HttpClient httpClient, boolean isDebug) {
        this.httpClient = httpClient;
        this.isDebug = isDebug;
    }

    @NotNull
    @Override
    public Result<Response<ServiceUrlsResponsePayload>> getServiceUrls(@NotNull ClientInfo requestPayload) {
        Result.Companion companion = Result.Companion;

        try {
            Request request = RequestKt.request(new Function1<Request.Builder, Unit>() {
                @Override
                public Unit invoke(@NotNull Request.Builder builder) {
                    builder.setUrl(HttpUrl.Companion.parse(getBaseUrl())
                            .newBuilder()
                            .pathSegments("serviceurls")
                            .build());

                    builder.setMethod(HttpMethod.POST);
                    // The shared ApiVersionHeaders function adds the API-Version header with value
                    // 22.
                    builder.headers(ApiVersionHeaders.INSTANCE);

                    builder.jsonBody(new Function1<JsonBody.Builder, Unit>() {

                        @Override
                        public Unit invoke(@NotNull JsonBody.Builder jsonBuilder) {
                            jsonBuilder.setEntity(requestPayload);
                            return Unit.INSTANCE;
                        }
                    });
                    return Unit.INSTANCE;
                }
            });

            // The Kotlin class of the payload type tells the client what type to read the response
            // body into.
            Response<ServiceUrlsResponsePayload> response = httpClient.executeRequest(request, Reflection.getOrCreateKotlinClass(ServiceUrlsResponsePayload.class));
            return new Result.Success<>(response);

        } catch (Exception e) {
            // Failure carries the caught exception, so anything thrown while building or executing
            // the request reaches the caller as a value.
            return (Result) new Result.Failure(null, e, 1, null);
        }
    }

    public static final class Companion {
        private Companion() {

        }
    }

}
