/*
 * Tracks connectivity as an observable Network.State and builds NetworkClient instances for
 * service URLs. The constructor seeds the state from the active network, then registers a receiver
 * for connectivity broadcasts. Both the seed and every broadcast go through updateState, which
 * merges each observation into the current value instead of overwriting it. planet and sun resolve
 * a URL from ServiceUrlsManager and pass it to the injected factory.
 */
package com.zalsavel.android.commons.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State

internal class NetworkImplV19 : Network {
    private val clientFactory: (ServiceUrl, List<Pair<String, String>>, Scope) -> NetworkClient
    override val services: ServiceUrlsManager

    private val _state: MutableState<Network.State>
    override val state: State<Network.State>

    private val broadcastReceiver: BroadcastReceiver

    /**
     * A new client is built on every call; planet adds PLANET_HEADERS, while sun sends no extra
     * headers.
     */
    override fun planet(scope: Scope): NetworkClient {
        val url = services.getUrl(Services.CardPayment)
        return clientFactory(url, NetworkKt.PLANET_HEADERS, scope)
    }

    override fun sun(scope: Scope): NetworkClient {
        val url = services.getUrl(Services.Api)
        return clientFactory(url, emptyList(), scope)
    }

    /**
     * Unknown accepts any observation. Disconnected is replaced only by Connected. Connected is
     * replaced by Disconnected or by a different type. Example: current Connected(Unlimited) and
     * new Connected(Unlimited) keeps the current object, while new Connected(Limited) replaces it.
     */
    private fun updateState(state: Network.State) {
        // Merges the newly observed state into the current one
        _state.update { current ->
            when (current) {
                is Network.State.Unknown -> state
                is Network.State.Disconnected -> when (state) {
                    is Network.State.Connected -> state
                    else -> current
                }
                is Network.State.Connected -> when (state) {
                    is Network.State.Connected -> when (state.type == current.type) {
                        true -> current
                        else -> state
                    }
                    else -> state
                }
            }
        }
    }

    /**
     * Mobile maps to Limited and Wi-Fi maps to Unlimited. Any other transport, such as ethernet,
     * maps to Unknown.
     */
    private fun toNetworkType(info: NetworkInfo) = when (info.type) {
        ConnectivityManager.TYPE_MOBILE -> Network.Type.Limited
        ConnectivityManager.TYPE_WIFI -> Network.Type.Unlimited
        else -> Network.Type.Unknown
    }

    /**
     * Starts from Unknown so that the first updateState call in the main constructor always takes
     * the observed state.
     */
    constructor(
        context: Context,
        manager: ConnectivityManager,
        clientFactory: (ServiceUrl, List<Pair<String, String>>, Scope) -> NetworkClient,
        services: ServiceUrlsManager
    ) : this(context, manager, clientFactory, services, MutableState.create(Network.State.Unknown))

    constructor(
        context: Context,
        manager: ConnectivityManager,
        clientFactory: (ServiceUrl, List<Pair<String, String>>, Scope) -> NetworkClient,
        services: ServiceUrlsManager,
        state: MutableState<Network.State>
    ) {
        this.clientFactory = clientFactory
        this.services = services
        this._state = state
        this.state = state

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing action or a missing NetworkInfo extra leaves the state unchanged.
                val action = intent?.action ?: return
                if (action != ConnectivityManager.CONNECTIVITY_ACTION) return

                val networkInfo = intent.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)
                    ?: return

                val newState = when {
                    networkInfo.isConnectedOrConnecting -> Network.State.Connected(
                        toNetworkType(
                            networkInfo
                        )
                    )
                    // A non-connecting info whose reason equals this value returns without
                    // updating, so the state is not set to Disconnected.
                    networkInfo.reason == WifiManager.EXTRA_SUPPLICANT_CONNECTED -> {
                        return
                    }
                    else -> Network.State.Disconnected
                }

                updateState(newState)
            }
        }

        // A null active network and a non-connecting one both count as Disconnected. The state
        // therefore leaves Unknown before the receiver starts delivering.
        val activeNetworkInfo = manager.activeNetworkInfo
        val newState = when {
            activeNetworkInfo != null -> when {
                activeNetworkInfo.isConnectedOrConnecting -> Network.State.Connected(
                    toNetworkType(
                        activeNetworkInfo
                    )
                )
                else -> Network.State.Disconnected
            }
            else -> Network.State.Disconnected
        }
        updateState(newState)

        context.registerReceiver(
            broadcastReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }
}
