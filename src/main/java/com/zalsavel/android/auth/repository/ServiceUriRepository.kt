/*
 * Loads the service URL lists from the mobile service and gives out the current URL of the API or
 * OAuth2 entry. The map is cached after the first successful load. A failed load isn't kept, so
 * the next call tries again. invalidateUrl passes a bad URL to the ServiceUrls of each entry.
 */
package com.zalsavel.android.auth.repository

import com.zalsavel.android.auth.ClientDataProvider
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.services.MobileService
import com.zalsavel.android.net.HttpUrl
import java.io.IOException

/** The base URLs of the merchant API and the OAuth2 server, as the mobile service lists them. */
interface ServiceUriRepository {
    fun getApiServiceUrl(): Result<HttpUrl>

    fun getOAuth2ServiceUrl(): Result<HttpUrl>

    /** Moves on to the next URL of the service that gave this one. */
    fun invalidateUrl(httpUrl: HttpUrl)

    companion object {
        const val API = "Api"
        const val OAUTH2 = "OAuth2"

        fun create(mobileService: MobileService, clientDataProvider: ClientDataProvider): ServiceUriRepository =
            ServiceUriRepositoryImpl(mobileService, clientDataProvider)
    }
}

internal class ServiceUriRepositoryImpl(
    private val mobileService: MobileService,
    private val clientDataProvider: ClientDataProvider
) : ServiceUriRepository {
    /**
     * Null until a load succeeds.
     */
    private var services: Map<String, ServiceUrls>? = null

    override fun getApiServiceUrl() = url(ServiceUriRepository.API)

    override fun getOAuth2ServiceUrl() = url(ServiceUriRepository.OAUTH2)

    @Synchronized
    override fun invalidateUrl(httpUrl: HttpUrl) {
        services?.values?.forEach { it.invalidateUrl(httpUrl) }
    }

    /**
     * Holds the lock that invalidateUrl uses; the network load runs under it, so callers running
     * at the same time wait for one load.
     */
    @Synchronized
    private fun url(key: String): Result<HttpUrl> = loadServices().flatMap { services ->
        services[key]?.let { Result.Success(it.current) } ?: Result.Failure(IOException("No URL for service $key"))
    }

    private fun loadServices(): Result<Map<String, ServiceUrls>> {
        services?.let { return Result.Success(it) }
        return mobileService.getServiceUrls(clientDataProvider.clientInfo).flatMap { response ->
            val payload = response.body?.takeIf { response.isSuccessful && it.operationResultCode == 200 }?.payload
            if (payload == null) {
                Result.Failure(IOException("Service URLs request failed: ${response.code}"))
            } else {
                // Services with an empty list are dropped, so asking for one gives the "No URL"
                // failure.
                val loaded = payload.filterValues { it.isNotEmpty() }
                    .mapValues { (_, urls) -> ServiceUrls(urls.map { HttpUrl.parse(it) }) }
                services = loaded
                Result.Success(loaded)
            }
        }
    }
}
