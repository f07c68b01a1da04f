/*
 * Sends two POST calls, revisit and config data, to the API service and wraps each outcome in a
 * Result. Each method first asks ServiceUriRepository for the base URL and hands back that
 * lookup's Failure unchanged. Otherwise it builds a Request through nested builder callbacks that
 * set path, method, JSON body and headers. HttpClient then executes the request and decodes the
 * body into the payload class. A status code in the 5xx range makes the repository invalidate the
 * URL that was hit, yet the response is still returned as Success, and exceptions raised after the
 * lookup become a Failure.
 */
package com.zalsavel.android.auth.services;

import com.zalsavel.android.auth.Result;
import com.zalsavel.android.auth.TokenManager;
import com.zalsavel.android.auth.dto.ClientInfo;
import com.zalsavel.android.auth.dto.RevisitResponsePayload;
import com.zalsavel.android.auth.dto.UserConfigResponsePayload;
import com.zalsavel.android.auth.repository.ServiceUriRepository;
import com.zalsavel.android.net.Header;
import com.zalsavel.android.net.Headers;
import com.zalsavel.android.net.HttpClient;
import com.zalsavel.android.net.HttpMethod;
import com.zalsavel.android.net.HttpUrl;
import com.zalsavel.android.net.JsonBody;
import com.zalsavel.android.net.Request;
import com.zalsavel.android.net.RequestKt;
import com.zalsavel.android.net.Response;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class ApiServiceImpl implements ApiService {
    private final HttpClient httpClient;
    /**
     * Package-private rather than private; getAccessToken is called afresh inside each request's
     * headers callback instead of being cached at construction.
     */
    final TokenManager tokenManager;
    private final ServiceUriRepository serviceUriRepository;

    /**
     * Each collaborator is null-checked here, so a missing one fails at construction with an
     * exception naming the parameter rather than later during a request.
     */
    public ApiServiceImpl(HttpClient httpClient, TokenManager tokenManager, ServiceUriRepository serviceUriRepository) {
        Intrinsics.checkParameterIsNotNull(httpClient, "httpClient");
        Intrinsics.checkParameterIsNotNull(tokenManager, "tokenManager");
        Intrinsics.checkParameterIsNotNull(serviceUriRepository, "serviceUriRepository");
        this.httpClient = httpClient;
        this.tokenManager = tokenManager;
        this.serviceUriRepository = serviceUriRepository;
    }

    @Override
    public Result<Response<RevisitResponsePayload>> revisit(final ClientInfo requestPayload) {
        // Looked up on every call rather than stored, so each request uses the repository's
        // current answer, including after an earlier invalidateUrl call; this lookup sits outside
        // the try, so its own exceptions are not caught here.
        Result<HttpUrl> apiServiceUrl = serviceUriRepository.getApiServiceUrl();

        try {
            // The Result is handled as exactly two cases: Success continues to build the request,
            // Failure is returned as is.
            if (!(apiServiceUrl instanceof Result.Success)) {
                if (!(apiServiceUrl instanceof Result.Failure)) {
                    // Any other Result subtype lands here; the outer catch turns the thrown
                    // exception into a Failure.
                    throw new NoWhenBranchMatchedException();
                }

                // The repository's Failure object is returned unchanged, so the caller sees the
                // URL lookup's own message and cause; the cast to the response-typed Result is
                // unchecked.
                Result.Failure failure = (Result.Failure) apiServiceUrl;
                return (Result) failure;

            } else {
                // Declared final so the request-building callbacks below can capture it.
                final HttpUrl baseUrl = (HttpUrl) ((Result.Success) apiServiceUrl).getData();

                // RequestKt.request applies a configuration callback to a Request.Builder; in each
                // Function1, the invoke(Object) bridge casts its argument, calls the typed invoke
                // that does the work, and returns Unit.
                Request request = RequestKt.request((Function1) (new Function1() {
                    public Object invoke(Object arg) {
                        this.invoke((Request.Builder) arg);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Request.Builder requestBuilder) {
                        Intrinsics.checkParameterIsNotNull(requestBuilder, "$this$request");
                        // Sets the path segments resources, mobile, revisit on a builder derived
                        // from the base URL, so scheme and host come from the repository.
                        requestBuilder.setUrl(baseUrl.newBuilder().pathSegments("resources", "mobile", "revisit").build());
                        requestBuilder.setMethod(HttpMethod.POST);
                        // The body is the ClientInfo passed in, serialized as JSON via JsonBody;
                        // the same object also supplies the UDID header value.
                        requestBuilder.jsonBody((Function1) (new Function1() {
                            public Object invoke(Object arg) {
                                this.invoke((JsonBody.Builder) arg);
                                return Unit.INSTANCE;
                            }

                            public final void invoke(JsonBody.Builder bodyBuilder) {
                                Intrinsics.checkParameterIsNotNull(bodyBuilder, "$this$jsonBody");
                                bodyBuilder.setEntity(requestPayload);
                            }
                        }));
                        requestBuilder.headers((Function1) (new Function1() {
                            public Object invoke(Object arg) {
                                this.invoke((Headers) arg);
                                return Unit.INSTANCE;
                            }

                            public final void invoke(Headers headers) {
                                Intrinsics.checkParameterIsNotNull(headers, "$this$headers");
                                //Add headers
                                final String accessToken = tokenManager.getAccessToken();
                                // For example, a token of abc yields the header Authorization:
                                // Bearer abc, while a null token leaves only the UDID header.
                                if (accessToken != null) {
                                    headers.header((Function1) (new Function1() {
                                        public Object invoke(Object arg) {
                                            this.invoke((Header.Builder) arg);
                                            return Unit.INSTANCE;
                                        }

                                        public final void invoke(Header.Builder headerBuilder) {
                                            Intrinsics.checkParameterIsNotNull(headerBuilder, "$this$header");
                                            headerBuilder.setName("Authorization");
                                            headerBuilder.setValue("Bearer " + accessToken);
                                        }
                                    }));
                                }
                                // The UDID header is added unconditionally, after Authorization
                                // when a token exists.
                                headers.header((Function1) (new Function1() {
                                    public Object invoke(Object arg) {
                                        this.invoke((Header.Builder) arg);
                                        return Unit.INSTANCE;
                                    }

                                    public final void invoke(Header.Builder headerBuilder) {
                                        Intrinsics.checkParameterIsNotNull(headerBuilder, "$this$header");
                                        headerBuilder.setName("UDID");
                                        headerBuilder.setValue(requestPayload.getUniqueDeviceId());
                                    }
                                }));
                            }
                        }));
                    }
                }));

                Result.Companion companion = Result.Companion;

                Result result;
                try {
                    // This call has its own try, so network or decoding exceptions become a
                    // Failure here; the payload's KClass tells the client which type to decode the
                    // body into.
                    Response<RevisitResponsePayload> response = this.httpClient.executeRequest(request, Reflection.getOrCreateKotlinClass(RevisitResponsePayload.class));
                    int code = response.getCode();
                    // a server error marks the used service URL as invalid
                    if (500 <= code && 600 >= code) {
                        // The URL comes from the request carried by the response, which is the one
                        // actually sent, not baseUrl itself.
                        serviceUriRepository.invalidateUrl(response.getRequest().getUrl());
                    }

                    // A 5xx response is still reported as Success, so callers must inspect the
                    // response code themselves to detect server errors.
                    Result.Success success = new Result.Success(response);
                    result = success;
                } catch (Exception e) {
                    // Only the exception is supplied as the cause; the message argument stays
                    // null.
                    Result.Failure requestFailure = new Result.Failure((String) null, (Throwable) e, 1, null);
                    result = requestFailure;
                }

                return (Result) result;
            }
        } catch (Exception ex) {
            // Catches exceptions raised after the URL lookup and outside the inner try, such as
            // the unmatched-case exception above or anything thrown while building the request,
            // and returns them as a Failure.
            return (Result) new Result.Failure((String) null, ex, 1, null);
        }

    }

    @Override
    public Result<Response<UserConfigResponsePayload>> getConfigData(final ClientInfo requestPayload) {
        // Same flow as revisit, differing only in the final path segment and the decoded payload
        // type, so changes to headers or error handling must be made in both methods.
        Result<HttpUrl> apiServiceUrl = serviceUriRepository.getApiServiceUrl();

        try {
            if (!(apiServiceUrl instanceof Result.Success)) {
                if (!(apiServiceUrl instanceof Result.Failure)) {
                    throw new NoWhenBranchMatchedException();
                }

                Result.Failure failure = (Result.Failure) apiServiceUrl;
                return (Result) failure;

            } else {
                final HttpUrl baseUrl = (HttpUrl) ((Result.Success) apiServiceUrl).getData();

                Request request = RequestKt.request((Function1) (new Function1() {
                    public Object invoke(Object arg) {
                        this.invoke((Request.Builder) arg);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Request.Builder requestBuilder) {
                        Intrinsics.checkParameterIsNotNull(requestBuilder, "$this$request");
                        // The last segment is configdata instead of revisit; method, body and
                        // headers are set exactly as in revisit.
                        requestBuilder.setUrl(baseUrl.newBuilder().pathSegments("resources", "mobile", "configdata").build());
                        requestBuilder.setMethod(HttpMethod.POST);
                        requestBuilder.jsonBody((Function1) (new Function1() {
                            public Object invoke(Object arg) {
                                this.invoke((JsonBody.Builder) arg);
                                return Unit.INSTANCE;
                            }

                            public final void invoke(JsonBody.Builder bodyBuilder) {
                                Intrinsics.checkParameterIsNotNull(bodyBuilder, "$this$jsonBody");
                                bodyBuilder.setEntity(requestPayload);
                            }
                        }));
                        requestBuilder.headers((Function1) (new Function1() {
                            public Object invoke(Object arg) {
                                this.invoke((Headers) arg);
                                return Unit.INSTANCE;
                            }

                            public final void invoke(Headers headers) {
                                Intrinsics.checkParameterIsNotNull(headers, "$this$headers");
                                //Add headers
                                final String accessToken = tokenManager.getAccessToken();
                                if (accessToken != null) {
                                    headers.header((Function1) (new Function1() {
                                        public Object invoke(Object arg) {
                                            this.invoke((Header.Builder) arg);
                                            return Unit.INSTANCE;
                                        }

                                        public final void invoke(Header.Builder headerBuilder) {
                                            Intrinsics.checkParameterIsNotNull(headerBuilder, "$this$header");
                                            headerBuilder.setName("Authorization");
                                            headerBuilder.setValue("Bearer " + accessToken);
                                        }
                                    }));
                                }
                                headers.header((Function1) (new Function1() {
                                    public Object invoke(Object arg) {
                                        this.invoke((Header.Builder) arg);
                                        return Unit.INSTANCE;
                                    }

                                    public final void invoke(Header.Builder headerBuilder) {
                                        Intrinsics.checkParameterIsNotNull(headerBuilder, "$this$header");
                                        headerBuilder.setName("UDID");
                                        headerBuilder.setValue(requestPayload.getUniqueDeviceId());
                                    }
                                }));
                            }
                        }));
                    }
                }));

                Result.Companion companion = Result.Companion;

                Result result;
                try {
                    // Decoded into UserConfigResponsePayload; exceptions thrown here become a
                    // Failure in the catch below, just as in revisit.
                    Response<UserConfigResponsePayload> response = this.httpClient.executeRequest(request, Reflection.getOrCreateKotlinClass(UserConfigResponsePayload.class));
                    int code = response.getCode();
                    // a server error marks the used service URL as invalid
                    if (500 <= code && 600 >= code) {
                        // As in revisit, the invalidated URL is the one on the sent request, and
                        // the response is still wrapped as Success afterwards.
                        serviceUriRepository.invalidateUrl(response.getRequest().getUrl());
                    }
                    Result.Success success = new Result.Success(response);
                    result = success;
                } catch (Exception e) {
                    Result.Failure requestFailure = new Result.Failure((String) null, (Throwable) e, 1, null);
                    result = requestFailure;
                }

                return (Result) result;
            }
        } catch (Exception ex) {
            // Converts exceptions raised after the URL lookup, including the unmatched Result
            // case, into a Failure carrying the exception as its cause.
            return (Result) new Result.Failure((String) null, ex, 1, null);
        }
    }
}
