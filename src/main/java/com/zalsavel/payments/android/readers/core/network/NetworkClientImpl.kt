/*
 * Sends authenticated GET requests with query parameters, JSON POST requests and multipart file
 * uploads to paths under a ServiceUrl, and reports each outcome to a NetworkClient.Callback. Every
 * public method builds its Request inside a lambda passed to executeRequestAsync. Each request
 * gets the configured headers, a User-Agent from appInfo and a bearer token. A fresh ResultHandler
 * per call routes the response or failure to that call's callback. All calls share one HttpClient,
 * and server error codes mark the ServiceUrl invalid.
 */
package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.auth.ZalsaVelAuth
import com.zalsavel.android.auth.http.ZalsaVelAuthenticator
import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.commons.network.ServiceUrl
import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.Request
import com.zalsavel.android.net.RequestBody
import com.zalsavel.android.net.Response
import com.zalsavel.payments.android.core.AppInfo

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

internal class NetworkClientImpl(
    private val serviceUrl: ServiceUrl,
    private val headers: List<Pair<String, String>>,
    private val scope: Scope,
    private val auth: ZalsaVelAuth,
    private val appInfo: AppInfo
) : NetworkClient {

    /**
     * Built once per instance, so every request from this object shares the same authenticator and
     * cookie storage.
     */
    private val httpClient = HttpClient.builder()
        .authenticator(ZalsaVelAuthenticator(auth))
        .cookiesStorage(InMemoryCookieJar())
        .addTrustManager()
        .build()

    override fun request(path: String, queryParams: Map<String, String>, callback: NetworkClient.Callback) {
        val resultHandler = ResultHandler(serviceUrl, callback)

        httpClient.executeRequestAsync(request = {
            Request.Builder().apply {
                // The path is resolved through serviceUrl first, then each map entry becomes a
                // query parameter; a Map cannot carry two values for one key.
                url = HttpUrl.Builder(HttpUrl.parse(serviceUrl.url(path))).apply {
                    queryParams.forEach { (key, value) -> queryParam(key, value) }
                }.build()

                method = HttpMethod.GET

                this@NetworkClientImpl.headers.forEach { (name, value) ->
                    header(name, value)
                }

                header("User-Agent", appInfo.userAgent)

                // Throws IOException when no token is available, which is the exception type
                // ResultHandler.onFailure forwards to the callback.
                addAccessToken()
            }.build()
        }, result = resultHandler::onResponse, failure = resultHandler::onFailure)
    }

    override fun request(path: String, body: String, callback: NetworkClient.Callback) {
        val resultHandler = ResultHandler(serviceUrl, callback)

        httpClient.executeRequestAsync(request = {
            Request.Builder().apply {
                url = HttpUrl.parse(serviceUrl.url(path))

                method = HttpMethod.POST

                this.body = object : RequestBody {
                    override fun getContentType(): ContentType = ContentType.APPLICATION_JSON

                    // Kotlin's toByteArray encodes as UTF-8, and each call returns a new stream
                    // over the same bytes.
                    override fun getInputStream(): InputStream =
                        ByteArrayInputStream(body.toByteArray())
                }

                this@NetworkClientImpl.headers.forEach { (name, value) -> header(name, value) }

                header("User-Agent", appInfo.userAgent)

                addAccessToken()
            }.build()
        }, result = resultHandler::onResponse, failure = resultHandler::onFailure)
    }

    override fun upload(
        path: String,
        name: String,
        file: File,
        contentType: String,
        fileName: String,
        callback: NetworkClient.Callback
    ) {
        val resultHandler = ResultHandler(serviceUrl, callback)

        httpClient.executeRequestAsync(request = {
            Request.Builder().apply {
                url = HttpUrl.parse(serviceUrl.url(path))

                method = HttpMethod.POST

                this@NetworkClientImpl.headers.forEach { (name, value) -> header(name, value) }

                header("User-Agent", appInfo.userAgent)

                addAccessToken()

                // The file part's metadata comes straight from the caller; the uploaded file is
                // not checked here.
                multiPartBody {
                    file {
                        this.name = name
                        this.file = file
                        this.fileName = fileName
                        // The caller's content type is always paired with UTF-8, so "image/png" is
                        // sent with a UTF-8 charset too.
                        this.contentType = ContentType(contentType, Charset.forName("UTF-8"))
                    }
                }
            }.build()
        }, result = resultHandler::onResponse, failure = resultHandler::onFailure)
    }

    private fun Request.Builder.addAccessToken() {
        // The Scope is expanded into vararg auth scopes; a null token ends request building with
        // an IOException.
        val token = auth.getAccessTokenOrNull(*scope.toAuthScopes()) ?: throw IOException("No available access token")

        header("Authorization", String.format("Bearer %s", token))
    }

    private class ResultHandler(private val serviceUrl: ServiceUrl, private val callback: NetworkClient.Callback) {

        /**
         * Only IOExceptions reach the callback; any other Throwable is rethrown and never reported
         * through it.
         */
        fun onFailure(e: Throwable) {
            when (e) {
                is IOException -> callback.onFailure(e)
                else -> throw e
            }
        }

        fun onResponse(response: Response<String>) {
            val code = response.code

            // Invalidate the service URL on server error codes.
            if (code in 500..599) {
                // A 503 falls in the range and invalidates the URL, while 404 or 200 do not; in
                // every case the response is still passed on.
                serviceUrl.invalidate()
            }

            // The callback receives every status code, so callers must inspect the code
            // themselves.
            val wrapper = ResponseWrapper(response)

            callback.onResponse(wrapper)
        }
    }
}
