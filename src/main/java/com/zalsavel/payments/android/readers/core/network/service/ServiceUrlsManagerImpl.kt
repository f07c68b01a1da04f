/*
 * Resolves base URLs for named services from a list fetched from a backend, and hands out
 * per-service handles that resolve lazily. getUrl returns a LazyServiceUrl, and its first url()
 * call runs getOrFetchUrlForService. Under the lock, that method refreshes the shared services map
 * through doRequest when none is held or nextRequest has passed, then picks the first entry for
 * the service that is not marked failing. invalidate on a handle marks its current URL as failing
 * through markUrlAsNotValid and drops the cached value, so the next call picks again. Entry expiry
 * fields are read and changed under a monitor taken after the lock is released.
 */
package com.zalsavel.payments.android.readers.core.network.service

import com.zalsavel.android.commons.network.ServiceUrl
import com.zalsavel.android.commons.network.ServiceUrlsManager
import com.zalsavel.android.commons.network.Services
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.commons.util.PlatformClock
import com.zalsavel.android.commons.util.PlatformInfo
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.RequestBody
import com.zalsavel.android.net.httpClient
import com.zalsavel.android.net.Request
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.readers.core.network.InMemoryCookieJar
import com.zalsavel.payments.android.readers.core.network.addTrustManager
import com.zalsavel.payments.android.readers.core.network.putPlatformInfo
import com.zalsavel.payments.android.readers.core.network.putSdkInfo

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.math.max

import org.json.JSONObject

/**
 * The primary constructor takes the HTTP client and parser as arguments, while the secondary one
 * builds its own.
 */
internal class ServiceUrlsManagerImpl constructor(
    private val appInfo: AppInfo,
    private val platformInfo: PlatformInfo,
    private val clock: PlatformClock,
    private val httpClient: HttpClient,
    private val parser: ResponseParser
) : ServiceUrlsManager {

    /**
     * Builds a client with an InMemoryCookieJar, so cookies last only as long as this instance,
     * applies addTrustManager, and parses with ResponseParser.create().
     */
    constructor(
        appInfo: AppInfo,
        platformInfo: PlatformInfo,
        clock: PlatformClock
    ) : this(appInfo, platformInfo, clock, httpClient {
        cookiesStorage = InMemoryCookieJar()
        addTrustManager()
    }, ResponseParser.create())

    /**
     * This is the uptime in milliseconds at or after which the next lookup refetches the list;
     * together with a null services map, the initial 0 forces a fetch on first use.
     */
    @Volatile
    private var nextRequest: Long = 0

    /**
     * Maps each service key to its URL entries in backend order. A successful fetch replaces the
     * whole map, and a failed fetch leaves the previous one in place.
     */
    private var services: Map<String, Array<UrlEntry>>? = null
    private val lock = ReentrantLock()

    private inner class LazyServiceUrl(private val services: Services) :
        ServiceUrl {
        @Volatile
        private var lazyUrl: Lazy<HttpUrl> = newLazyUrl()

        // If this block throws, the Lazy stays uninitialized and the next url() call runs it
        // again, so each call retries a failed resolution.
        private fun newLazyUrl(): Lazy<HttpUrl> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // fetch from network
            // throw IOException if fails
            getOrFetchUrlForService(services) ?: throw IOException("No url for service ${services.key}")
        }

        // Example: "/v1//pay/" splits into "", "v1", "", "pay", "". The blanks are dropped, and v1
        // and pay are appended as path segments to the resolved base URL.
        override fun url(path: String): String {
            val pathSegments = (path.split('/').filter {
                it.isNotBlank()
            }).toTypedArray()
            return lazyUrl.value.newBuilder().pathSegments(*pathSegments).build().url
        }

        override fun invalidate() {
            val current = lazyUrl
            // Only a URL that has already been resolved can be marked failing; an unresolved
            // handle has nothing to report.
            if (current.isInitialized()) {
                markUrlAsNotValid(services, current.value)
                lazyUrl = newLazyUrl()
            }
        }
    }

    override fun getUrl(services: Services): ServiceUrl =
        LazyServiceUrl(services)

    /**
     * Returns null when no list has ever been fetched, and throws IOException when the list has no
     * entry for this service's key.
     */
    private fun getOrFetchUrlForService(services: Services): HttpUrl? {
        var forceReload = false
        val uptime = clock.uptimeMillis
        val mapRef = lock.withLock<Map<String, Array<UrlEntry>>?> {
            if (this.services == null || this.nextRequest <= uptime) {
                // time to resolve new urls
                val response = doRequest()
                val services = response?.payload?.entries?.map {
                    it.key to it.value.map {
                        UrlEntry(HttpUrl.parse(it))
                    }.toTypedArray()
                }?.toMap()
                // A failed or empty response keeps the previous map and sets forceReload. It
                // schedules a retry after at least RETRY_MIN_INTERVAL, or else a random delay
                // below RETRY_MAX_INTERVAL, whichever is larger.
                return@withLock if (services == null || services.isEmpty()) {
                    forceReload = true
                    this.nextRequest =
                        max(
                            RETRY_MIN_INTERVAL,
                            (Math.random() * 100000).toLong() % RETRY_MAX_INTERVAL
                        ) + uptime
                    this.services
                } else {
                    this.nextRequest = SERVICE_URLS_REQUEST_INTERVAL + uptime
                    this.services = services
                    this.services
                }
            }
            return@withLock this.services
        } ?: return null

        val serviceUrlsForThisService =
            mapRef[services.key] ?: throw IOException("Unknown service ${services.key}")
        return synchronized(mapRef) {
            // An entry is usable when its expiresAt lies before now. The value -1 means the entry
            // was never marked, and a marked entry becomes usable again once URL_SWITCH_INTERVAL
            // has passed since marking.
            if (!forceReload) {
                // first url that is not currently marked as failing
                serviceUrlsForThisService.firstOrNull {
                    it.expiresAt < uptime
                }?.url
            } else {
                // After a failed refresh, the failing marks of every entry of every service are
                // cleared and the first URL is returned, so callers get a URL from the stale list
                // rather than none.
                mapRef.values.forEach {
                    it.forEach { urle -> urle.invalidate() }
                }
                serviceUrlsForThisService.first().url
            }
        }.also {
            // When every entry is marked failing, nextRequest is reset to now so the next lookup
            // refetches. The identity check skips this if another thread has already installed a
            // new map.
            if (it == null) {
                // nothing found in cache so force refresh next time
                lock.withLock {
                    if (mapRef === this.services) {
                        this.nextRequest = uptime
                    }
                }
            }
        }
    }

    /**
     * Finds the entry by equality with the given URL. Nothing happens if no list exists or if the
     * URL is not in the current list.
     */
    private fun markUrlAsNotValid(services: Services, url: HttpUrl) {
        val mapRef = lock.withLock {
            this.services?.get(services.key)
        }
        mapRef?.let {
            synchronized(mapRef) {
                mapRef.firstOrNull {
                    it.url == url
                }?.postponeExpiry(clock.uptimeMillis)
            }
        }
    }

    /**
     * Posts platform and SDK info as JSON with API-Version 22. It returns the parsed response only
     * for an HTTP success whose body parses with code 200; any other outcome, including an
     * IOException, is logged and yields null.
     */
    private fun doRequest(): ServiceResponse? {
        val requestJson = JSONObject().apply {
            putPlatformInfo(this, platformInfo)
            putSdkInfo(this, appInfo)
        }.toString()
        val request = Request.Builder().apply {
            url = PRODUCTION_URL
            method = HttpMethod.POST
            headers {
                header {
                    name = "API-Version"
                    value = 22.toString()
                }
            }
            body =
                RequestBody.companion.from(ByteArrayInputStream(requestJson.toByteArray()), ContentType.APPLICATION_JSON)
        }.build()

        Log.serviceUrls.d("App -> Backend $requestJson")
        try {
            val response = httpClient.executeRequest(request)
            if (response.isSuccessful) {
                Log.serviceUrls.d("App <- Backend ${response.body}")
                val service = response.body?.let {
                    parser.parse(it)
                }
                if (service != null && service.code == 200) {
                    return service
                }
            } else {
                if (response.errorBody != null) {
                    Log.serviceUrls.e("App <- Backend ${response.errorBody}")
                } else if (response.body != null) {
                    Log.serviceUrls.e("App <- Backend ${response.body}")
                }
                Log.serviceUrls.e("Service Urls request failed: ${response.code}")
            }
        } catch (e: IOException) {
            Log.serviceUrls.e("Can't fetch service urls", e)
        }
        return null
    }

    /**
     * An expiresAt of -1 marks an entry that was never reported failing, or whose mark was cleared
     * by invalidate.
     */
    private class UrlEntry(val url: HttpUrl, var expiresAt: Long = -1) {
        fun postponeExpiry(uptime: Long) {
            expiresAt = uptime + URL_SWITCH_INTERVAL
        }

        fun invalidate() {
            expiresAt = -1
        }
    }
}
