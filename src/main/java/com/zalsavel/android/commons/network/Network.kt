package com.zalsavel.android.commons.network

import android.content.Context
import android.net.ConnectivityManager
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.util.AndroidVersion
import com.zalsavel.android.commons.util.PlatformVersion

/**
 * Watches the connection (Wi-Fi or mobile) and hands out one client per back-end service:
 * planet is the card-payment service, sun the merchant API.
 */
interface Network {
    val services: ServiceUrlsManager
    val state: com.zalsavel.android.commons.state.State<State>

    fun planet(scope: Scope = Scope.Payment): NetworkClient

    fun sun(scope: Scope = Scope.Payment): NetworkClient

    /** Unlimited is Wi-Fi or Ethernet, Limited a metered link. */
    enum class Type { Unlimited, Limited, Unknown }

    sealed class State {
        object Unknown : State()
        object Disconnected : State()
        class Connected(val type: Type, val network: Set<ActiveNetworkInfo> = emptySet()) : State()
    }

    companion object {
        fun create(
            context: Context,
            clientFactory: (ServiceUrl, List<Pair<String, String>>, Scope) -> NetworkClient,
            services: ServiceUrlsManager,
            version: PlatformVersion
        ): Network {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return if (version.isAtLeast(AndroidVersion.Lollipop)) {
                NetworkImplV21(manager, version, clientFactory, services, MutableState.create<State>(State.Unknown))
            } else {
                NetworkImplV19(context, manager, clientFactory, services)
            }
        }
    }
}

/** What the access token of a call must allow. */
enum class Scope { Payment, Refund }

/** The back-end services, by their key in the service-URL list. */
enum class Services(val key: String) {
    CardPayment("CardPayment"), Api("Api")
}
