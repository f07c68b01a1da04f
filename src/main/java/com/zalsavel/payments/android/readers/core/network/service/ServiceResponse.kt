package com.zalsavel.payments.android.readers.core.network.service

import com.zalsavel.android.auth.services.MobileServiceImpl
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.net.HttpUrl
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Where the service URLs are asked for: the mobile service's serviceurls, under the same setting
 * that points the SDK's mobile service at another host.
 */
internal val PRODUCTION_URL: HttpUrl
    get() = HttpUrl.parse(System.getProperty(MobileServiceImpl.BASE_URL_PROPERTY, MobileServiceImpl.RELEASE_URL) + "serviceurls")

/** A failed fetch is retried after a random delay between these two, in milliseconds. */
internal const val RETRY_MIN_INTERVAL = 10_000L
internal const val RETRY_MAX_INTERVAL = 60_000L

/** Fetched URLs are refreshed after this long. */
internal const val SERVICE_URLS_REQUEST_INTERVAL = 3_600_000L

/** A URL that failed is skipped for this long. */
internal const val URL_SWITCH_INTERVAL = 300_000L

private val serviceUrlsLog: Log by lazy { Log["ServiceUrls"] }

internal val Log.Companion.serviceUrls: Log
    get() = serviceUrlsLog

/**
 * The answer of the service-URL discovery: its code and, for each service key, its URLs in the
 * order they are tried.
 */
internal class ServiceResponse(val code: Int, val payload: Map<String, List<String>>?)

internal interface ResponseParser {
    @Throws(IOException::class)
    fun parse(body: String): ServiceResponse

    companion object {
        fun create(): ResponseParser = object : ResponseParser {
            override fun parse(body: String): ServiceResponse = try {
                val json = JSONObject(body)
                val payload = json.optJSONObject("PAYLOAD")?.let { services ->
                    services.keys().asSequence().associateWith { key ->
                        val urls = services.getJSONArray(key)
                        (0 until urls.length()).map { urls.getString(it) }
                    }
                }
                ServiceResponse(json.getInt("RESPONSE_CODE"), payload)
            } catch (e: JSONException) {
                throw IOException("Syntax error", e)
            }
        }
    }
}
