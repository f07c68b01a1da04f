/*
 * Sends HTTP requests through HttpURLConnection and returns a Response holding the status, body
 * text, error text and headers, or a version with the body parsed from JSON into a given type.
 * Each public call passes the request through the interceptor list, which init ends with the inner
 * CallServerInterceptor. That interceptor opens the connection, writes the headers, cookies and
 * body, and reads the reply. On a 401 reply, any request the authenticator returns is sent at
 * once, with the earlier reply kept as its prior response. The async variants run the same calls
 * on an executor, and the builder copies a client's settings into a new one.
 */
package com.zalsavel.android.net

import com.zalsavel.android.json.Json
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executor
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

/**
 * connectTimeout and readTimeout are milliseconds handed to HttpURLConnection. init edits the
 * given interceptors list itself.
 */
internal class HttpClientImpl(override val connectTimeout: Long,
                              override val readTimeout: Long,
                              override val interceptors: MutableList<Interceptor>,
                              override val sslSocketFactory: SSLSocketFactory?,
                              override val trustManager: X509TrustManager?,
                              override val cookiesStorage: CookiesStorage?,
                              override val authenticator: Authenticator?,
                              private val jsonDeserializer: Json = Json.factory.create(),
                              private val executor: Executor = httpClientExecutor.value,
                              private val connectionFactory: (Request) -> HttpURLConnection = { request ->
                                  (URL(request.url.url).openConnection() as HttpURLConnection).also { conn ->
                                      if (conn is HttpsURLConnection && sslSocketFactory != null && trustManager != null) {
                                          val ctx: SSLContext = SSLContext.getInstance("TLS").also {
                                              it.init(null, arrayOf(trustManager), SecureRandom())
                                          }
                                          // The socket factory is set only on HTTPS connections,
                                          // and only when both sslSocketFactory and trustManager
                                          // are non-null.
                                          conn.sslSocketFactory = sslSocketFactory
                                      }
                                  }
                              }) : HttpClient {
    // Doing this in init means every construction path, newBuilder copies included, ends with one
    // call-server step bound to this instance.
    init {
        // Must be always last
        addCallServerInterceptor()
    }

    private fun addCallServerInterceptor() {
        // Removing through the iterator avoids ConcurrentModificationException. Every match is
        // dropped, so [A, call-server, B] becomes [A, B] before the new one is appended.
        with(interceptors.iterator()) {
            while (hasNext()) {
                if (next() is CallServerInterceptor) {
                    remove()
                }
            }
        }

        interceptors.add(CallServerInterceptor())
    }

    // As an inner class it sends through the client that created it, which is why one copied from
    // another client must be replaced. It never calls proceed, so it ends the chain.
    inner class CallServerInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response<String> {
            return executeRequest(chain.request, null)
        }
    }

    // Only a 401 with an authenticator set can produce a follow-up. A null from the authenticator
    // ends the exchange.
    private fun followUp(response: Response<*>): Request? {
        return when (response.code) {
            401 /*HttpURLConnection.HTTP_UNAUTHORIZED*/ -> authenticator?.authenticate(response)
            else -> null
        }
    }

    private fun willDoOutput(request: Request) = when (request.method) {
        HttpMethod.POST,
        HttpMethod.PUT -> true
        else -> false
    }

    // Reads with the platform default charset and appends lines with no separator, so "a\nb" comes
    // back as "ab". A null stream gives null, not an empty string.
    internal fun readInputStream(stream: InputStream?): String? {
        if (stream == null) return null

        val sb = StringBuffer()
        BufferedReader(InputStreamReader(stream)).use { it ->
            var inputLine: String? = it.readLine()
            while (inputLine != null) {
                sb.append(inputLine)
                inputLine = it.readLine()
            }
        }
        return sb.toString()
    }

    internal fun executeRequest(request: Request, response: Response<String>?): Response<String> {
        if (request.url.scheme == "https"
                && sslSocketFactory != null && trustManager != null) {
            SSLContext.getInstance("TLS").apply {
                init(null, arrayOf(trustManager), SecureRandom())
            }
        }

        // A new CookieManager is built per call over the shared storage. ACCEPT_ORIGINAL_SERVER
        // keeps only cookies whose domain matches the host that set them.
        val storageWrapper = cookiesStorage?.let { CookiesStorageWrapper(it) }
        val cookieManager = storageWrapper?.let {
            CookieManager(it, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }
        val conn = connectionFactory(request)

        return with(conn) {
            doInput = true
            doOutput = willDoOutput(request)
            instanceFollowRedirects = true
            requestMethod = request.method.value
            connectTimeout = this@HttpClientImpl.connectTimeout.toInt()
            readTimeout = this@HttpClientImpl.readTimeout.toInt()
            useCaches = true

            // Several values go out as one comma-joined header, so [a, b] is sent as "a,b".
            request.headers.forEach {
                setRequestProperty(it.key, it.value.joinToString(","))
            }

            // setRequestProperty replaces existing values, so stored cookies overwrite a Cookie
            // header that came from the request.
            cookieManager?.get(url.toURI(), emptyMap())?.forEach { entry ->
                val key = entry.key
                val values = entry.value
                setRequestProperty(key, values.joinToString(","))
            }

            // All properties must be set before outputStream is obtained, because that opens the
            // connection and later changes throw IllegalStateException.
            request.body?.let {
                setRequestProperty("Content-Length", it.inputStream.available().toString())
                outputStream.write(it.inputStream.readBytes())
            }

            // Reading responseCode sends the request if it has not been sent yet. A 2xx reply
            // fills result, anything else fills errorResult, so a 404 gives a null body and the
            // text in errorBody.
            val isSuccessful = responseCode in 200..299
            val result = if (isSuccessful) readInputStream(inputStream) else null
            val errorResult = if (!isSuccessful) readInputStream(errorStream) else null

            // This reply's Set-Cookie headers are stored before commit is called.
            cookieManager?.put(url.toURI(), headerFields)
            storageWrapper?.commit()

            // it's HttpURLConnection impl specific
            val headers = Headers().also { it.putAll(headerFields.filterKeys { key -> key != null }) }

            // The response passed in becomes priorResponse, so a final response reached after a
            // 401 links back to it. The follow-up calls this overload directly and skips the
            // interceptors.
            val resp = Response<String>(responseCode, result, errorResult, headers, request, response)
            val newReq = followUp(resp)
            if (newReq != null) {
                // Follow up request
                executeRequest(newReq, resp)
            } else {
                resp
            }
        }
    }

    override fun executeRequest(request: Request): Response<String> {
        val chain = InterceptorChain(interceptors, request = request)
        return chain.proceed(request)
    }

    // Only a non-null body is parsed. errorBody stays raw text, and priorResponse keeps its String
    // type.
    override fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T> {
        val response = executeRequest(request)

        return Response(response.code,
                        response.body?.let { jsonDeserializer.fromJson(it, responseBodyType) },
                        response.errorBody,
                        response.headers,
                    request,
                    response.priorResponse)
    }

    // onResponse runs inside the try, so an exception thrown by the callback is also passed to
    // onFailure.
    override fun executeRequestAsync(request: Request,
                                     onResponse: ((Response<String>) -> Unit),
                                     onFailure: (Throwable) -> Unit) {
        executor.execute {
            try {
                val response = executeRequest(request)
                onResponse(response)
            } catch (t: Throwable) {
                onFailure(t)
            }
        }
    }

    // The request is built on the executor thread, so an exception from requestFactory reaches
    // onFailure.
    override fun executeRequestAsync(requestFactory: () -> Request,
                                     onResponse: (Response<String>) -> Unit,
                                     onFailure: (Throwable) -> Unit) {
        executor.execute {
            try {
                val response = executeRequest(requestFactory())
                onResponse(response)
            } catch (t: Throwable) {
                onFailure(t)
            }
        }
    }

    override fun <T : Any> executeRequestAsync(request: Request,
                              responseBodyType: KClass<T>,
                              onResponse: (Response<T>) -> Unit,
                              onFailure: (Throwable) -> Unit) {
        executor.execute {
            try {
                val response = executeRequest(request, responseBodyType)
                onResponse(response)
            } catch (t: Throwable) {
                onFailure(t)
            }
        }
    }

    // The JSON deserializer, executor and connection factory are not copied, and build gives the
    // new client their defaults.
    override fun newBuilder(): HttpClient.Builder = BuilderImpl(this)

    class BuilderImpl() : HttpClient.Builder {
        override var connectTimeout: Long? = null
        override var readTimeout: Long? = null
        override var interceptors: MutableList<Interceptor> = mutableListOf()
        override var sslSocketFactory: SSLSocketFactory? = null
        override var trustManager: X509TrustManager? = null
        override var cookiesStorage: CookiesStorage? = null
        override var authenticator: Authenticator? = null

        constructor(httpClient: HttpClient): this() {
            connectTimeout = httpClient.connectTimeout
            readTimeout = httpClient.readTimeout
            // The copy includes the source client's call-server interceptor, which the new
            // client's init removes.
            interceptors.addAll(httpClient.interceptors)
            sslSocketFactory = httpClient.sslSocketFactory
            trustManager = httpClient.trustManager
            cookiesStorage = httpClient.cookiesStorage
            authenticator = httpClient.authenticator
        }

        override fun build(): HttpClient {
            // A null timeout becomes 15000 ms. toMutableList gives the client its own list, so
            // later changes to the builder's list do not reach it.
            return HttpClientImpl(connectTimeout = connectTimeout ?: 15000L,
                                  readTimeout = readTimeout ?: 15000L,
                                  interceptors = interceptors.toMutableList(),
                                  sslSocketFactory = sslSocketFactory,
                                  trustManager = trustManager,
                                  cookiesStorage = cookiesStorage,
                                    authenticator = authenticator)

        }
    }
}
