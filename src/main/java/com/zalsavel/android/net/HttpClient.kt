/*
 * Declares the SDK's HTTP client: blocking and callback-based calls that return the body as text
 * or read it into a given type, and a mutable builder that sets timeouts, interceptors, TLS
 * settings, cookie storage and a 401 authenticator. Requests pass through the interceptors in list
 * order by way of InterceptorChain. CookiesStorageWrapper lets a java.net cookie store load
 * cookies from a CookiesStorage when it is created and write them back, with absolute expiry
 * times, when commit is called. A lazily created cached thread pool is provided for the client's
 * background work.
 */
package com.zalsavel.android.net

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

/** The SDK's HTTP client (see [HttpClientImpl]); a JSON body is read into the asked type. */
interface HttpClient {
    val connectTimeout: Long
    val readTimeout: Long
    /**
     * Run in list order by InterceptorChain, so earlier entries see the request first and the
     * response last.
     */
    val interceptors: MutableList<Interceptor>
    val sslSocketFactory: SSLSocketFactory?
    val trustManager: X509TrustManager?
    val cookiesStorage: CookiesStorage?
    val authenticator: Authenticator?

    fun executeRequest(request: Request): Response<String>

    fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T>

    fun executeRequestAsync(request: Request, onResponse: (Response<String>) -> Unit, onFailure: (Throwable) -> Unit)

    /**
     * Takes a function that produces the request instead of a finished request.
     */
    fun executeRequestAsync(request: () -> Request, result: (Response<String>) -> Unit, failure: (Throwable) -> Unit)

    fun <T : Any> executeRequestAsync(
        request: Request,
        responseBodyType: KClass<T>,
        onResponse: (Response<T>) -> Unit,
        onFailure: (Throwable) -> Unit
    )

    fun newBuilder(): Builder

    @RequestDsl
    interface Builder {
        var connectTimeout: Long?
        var readTimeout: Long?
        var interceptors: MutableList<Interceptor>
        var sslSocketFactory: SSLSocketFactory?
        var trustManager: X509TrustManager?
        var cookiesStorage: CookiesStorage?
        var authenticator: Authenticator?

        fun authenticator(authenticator: Authenticator): Builder = apply { this.authenticator = authenticator }

        fun cookiesStorage(cookiesStorage: CookiesStorage): Builder = apply { this.cookiesStorage = cookiesStorage }

        /**
         * The socket factory and its trust manager are set together so the two always describe the
         * same TLS setup.
         */
        fun sslSocketFactory(sslSocketFactory: SSLSocketFactory, trustManager: X509TrustManager): Builder = apply {
            this.sslSocketFactory = sslSocketFactory
            this.trustManager = trustManager
        }

        fun build(): HttpClient
    }

    companion object {
        fun builder(): Builder = HttpClientImpl.BuilderImpl()
    }
}

/**
 * Builds a client in one expression, e.g. httpClient { authenticator(a) } gives a client with that
 * authenticator.
 */
fun httpClient(block: HttpClient.Builder.() -> Unit): HttpClient = HttpClient.builder().apply(block).build()

/**
 * The pool is made only on first use; a cached pool starts threads as work needs them and reuses
 * idle ones.
 */
internal val httpClientExecutor: Lazy<Executor> = lazy { Executors.newCachedThreadPool() }

/** Called on a 401; returns the request to send instead, or null to keep the response. */
interface Authenticator {
    fun authenticate(response: Response<*>): Request?
}

interface Interceptor {
    fun intercept(chain: Chain): Response<String>

    interface Chain {
        val request: Request

        fun proceed(request: Request): Response<String>
    }
}

/** Passes the request through the interceptors in order; the last one calls the server. */
class InterceptorChain(
    private val interceptors: List<Interceptor>,
    private val index: Int = 0,
    override val request: Request
) : Interceptor.Chain {
    /**
     * Hands the possibly changed request to the interceptor at index with a chain that points one
     * step further; with [A, B], proceed on the first chain calls A, and A's proceed calls B. The
     * last interceptor must answer without proceeding, since one step past the end throws
     * IndexOutOfBoundsException.
     */
    override fun proceed(request: Request): Response<String> =
        interceptors[index].intercept(InterceptorChain(interceptors, index + 1, request))
}

/** Where a client keeps its cookies between requests. */
interface CookiesStorage {
    fun load(): List<HttpCookie>

    fun save(cookies: List<HttpCookie>)
}

/** A java.net cookie store over a [CookiesStorage]; [commit] writes the cookies back. */
class CookiesStorageWrapper(private val storage: CookiesStorage) :
    java.net.CookieStore by java.net.CookieManager().cookieStore {

    /**
     * Keyed by identity, because java.net.HttpCookie equality only compares name, domain and path;
     * it maps each cookie loaded here to the absolute expiry it was stored with.
     */
    private val loaded = java.util.IdentityHashMap<java.net.HttpCookie, Long>()

    init {
        // Expired cookies are dropped on load; the rest are added with no URI.
        storage.load().filterNot { it.hasExpired() }.forEach { loaded[it.toNetCookie().also { c -> add(null, c) }] = it.expiresAt }
    }

    fun commit() {
        // Turns each cookie back into a stored one: a negative max age keeps the expiry
        // unspecified, a loaded cookie keeps its stored expiry, and any other gets now plus max
        // age, e.g. 3600 seconds gives now + 3,600,000 ms.
        storage.save(cookies.map {
            HttpCookie(it.name, it.value,
                if (it.maxAge < 0) HttpCookie.EXPIRATION_DATE_UNSPECIFIED else loaded[it] ?: System.currentTimeMillis() + it.maxAge * 1000,
                it.domain, it.path, it.secure)
        })
    }
}
