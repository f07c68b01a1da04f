/*
 * OkHttp interceptor that logs each request and response line, and in debug or forced mode also
 * headers and JSON or GET bodies. It records request counts, durations and IO failures in
 * NetworkStatsTracker. A request can opt out through the NO-LOGGING or NO-LOGGING-R header, which
 * is stripped before the request proceeds. Successful responses go to the debug logger and others
 * to the error logger, with access tokens masked in logged URLs by redactAccessToken.
 */
package com.ixtavex.ypos.terminal.common.network;

import android.text.TextUtils;

import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.NetworkStatsTracker;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import rx.functions.Action1;

public class HttpLoggingInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Receives request lines and 2xx response output; errorLogger receives non-2xx response
     * output.
     */
    private final Action1<String> successLogger = AppLogger::logDebug;
    private final Action1<String> errorLogger = AppLogger::logError;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Every call is counted before anything else, so a later failure is always preceded by a
        // recorded request.
        final NetworkStatsTracker stats = NetworkStatsTracker.getInstance();
        stats.recordRequest();
        try {
            Request request = chain.request();
            boolean logHeaders = ThreadUtils.isDebugMode() || AppSettings.isForceHttpLogging();
            boolean logBasic = true;
            final RequestBody requestBody = request.body();
            final boolean hasRequestBody = requestBody != null;
            // Bodies are logged only when headers are. A GET qualifies too, which matters for the
            // response body, since a GET has no request body to print.
            boolean logBody = logHeaders
                    && ((hasRequestBody && requestBody.contentType() != null && "json".equals(requestBody.contentType().subtype()))
                    || request.method().equals("GET"));

            // An opt-out header switches off all three log levels and is removed from the request
            // passed on down the chain.
            final String noLogHeader = request.headers().get("NO-LOGGING");
            if (!Utilities.isEmptyText(noLogHeader)) {
                request = request.newBuilder().removeHeader("NO-LOGGING").build();
                logHeaders = false;
                logBasic = false;
                logBody = false;
            } else {
                // NO-LOGGING-R is checked only when NO-LOGGING is absent, and it has the same
                // effect here.
                final String noLogResponseHeader = request.headers().get("NO-LOGGING-R");
                if (!Utilities.isEmptyText(noLogResponseHeader)) {
                    request = request.newBuilder().removeHeader("NO-LOGGING-R").build();
                    logHeaders = false;
                    logBasic = false;
                    logBody = false;
                }
            }

            final Connection connection = chain.connection();
            // Without a connection, as in an application interceptor, HTTP/1.1 is assumed for the
            // log line.
            final Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
            StringBuilder requestStartMessage = new StringBuilder()
                    .append("--> ")
                    .append(request.method())
                    .append(' ')
                    .append(redactAccessToken(urlString(request.url()), false))
                    .append(' ')
                    .append(protocolName(protocol));

            // When headers are not logged, the body size goes on the start line instead; a length
            // of -1 means unknown.
            if (!logHeaders) {
                if (hasRequestBody) {
                    requestStartMessage.append(" (")
                            .append(requestBody.contentLength())
                            .append("-byte body)");
                }
            }
            if (logBasic) {
                successLogger.call(requestStartMessage.toString());
            }

            if (logHeaders) {
                final Headers headers = request.headers();
                final int len = headers.size();
                for (int i = 0; i < len; i++) {
                    final String header = headers.name(i);
                    // to filter out possible leakage of sensitive token.
                    if (header.equals("UserToken") || header.equals("Authorization")) {
                        // The header name is kept so its presence stays visible; only the value is
                        // dropped.
                        successLogger.call(header + ": ");
                    } else {
                        successLogger.call(header + ": " + headers.value(i));
                    }
                }

                StringBuilder requestEndMessage = new StringBuilder()
                        .append("--> END ")
                        .append(request.method());
                if (logBody && hasRequestBody) {

                    Buffer buffer = new Buffer();
                    requestBody.writeTo(buffer);

                    // The charset comes from the content type, defaulting to UTF-8 when the type
                    // names none.
                    Charset charset = UTF8;
                    MediaType contentType = requestBody.contentType();
                    if (contentType != null) {
                        charset = contentType.charset(UTF8);
                    }
                    successLogger.call(buffer.readString(charset));
                    requestEndMessage.append(" (")
                            .append(requestBody.contentLength())
                            .append("-byte body)");
                }
                successLogger.call(requestEndMessage.toString());
            }

            // Timing spans only chain.proceed, i.e. the rest of the chain and the network, not
            // this method's own logging.
            final long startNs = System.nanoTime();
            final Response response = chain.proceed(request);
            final long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

            final ResponseBody responseBody = response.body();
            final int responseCode = response.code();
            final boolean successful = responseCode >= 200 && responseCode < 300;

            // A 2xx status picks the debug logger; anything else, such as 404 or 500, picks the
            // error logger.
            Action1<String> handler = successful ? successLogger : errorLogger;
            // Failed responses are logged even when the request opted out, so a 500 on a
            // NO-LOGGING request still produces this line.
            if (handler == errorLogger || logBasic) {
                handler.call("<-- " + request.method() + ' ' + responseCode + ' ' +
                        redactAccessToken(response.request().url().toString(), false) + ' '
                        + response.message() + " (" + tookMs + "ms)");
            }

            if (logHeaders) {
                StringBuilder responseEndMessage = new StringBuilder()
                        .append("<-- END HTTP");
                if (logBody) {
                    final BufferedSource source = responseBody.source();
                    source.request(Long.MAX_VALUE); // Buffer the entire body.
                    final Buffer buffer = source.buffer();

                    Charset charset = UTF8;
                    MediaType contentType = responseBody.contentType();
                    if (contentType != null) {
                        charset = contentType.charset(UTF8);
                    }

                    // A length of 0 skips printing; an unknown length of -1 still prints whatever
                    // was buffered.
                    if (responseBody.contentLength() != 0) {
                        // Reading a clone of the buffer leaves the buffered body unread for the
                        // caller.
                        handler.call(buffer.clone().readString(charset));
                    }
                    responseEndMessage.append(" (")
                            .append(buffer.size())
                            .append("-byte body)");
                }
                handler.call(responseEndMessage.toString());
            }
            // Any response that arrives counts as a success here, whatever its status code, 4xx
            // and 5xx included.
            stats.recordSuccess(tookMs);
            return response;
        } catch (IOException e) {
            stats.recordFailure(e);
            throw e;
        }
    }


    /**
     * In debug mode, URLs pass through unmasked unless forceRedact is set. Null or empty input is
     * returned as is.
     */
    public static String redactAccessToken(String s, boolean forceRedact) {
        if (ThreadUtils.isDebugMode() && !forceRedact || TextUtils.isEmpty(s)) {
            return s;
        }
        final int tokenIndex = s.indexOf("access_token=");
        if (tokenIndex == -1) {
            return s;
        }
        // Keeps everything through the 13-character access_token= and replaces the rest. For
        // example, /p?a=1&access_token=xyz&b=2 becomes /p?a=1&access_token=<removed>, dropping b=2
        // as well.
        return s.substring(0, tokenIndex + 13) + "<removed>";
    }


    /**
     * Any protocol other than HTTP/1.0, HTTP/2 included, is reported as HTTP/1.1.
     */
    private static String protocolName(Protocol protocol) {
        return protocol == Protocol.HTTP_1_0 ? "HTTP/1.0" : "HTTP/1.1";
    }


    private static String urlString(HttpUrl url) {
        return url.toString();
    }
}
