/*
 * Tracks device connectivity as a Network.State and hands out NetworkClient instances for
 * configured service URLs. The secondary constructor starts the state at Unknown, and the init
 * block seeds it from the currently active network, then registers a ConnectivityManager callback.
 * That callback adds, refreshes and removes entries keyed by the network's hash code. Every change
 * goes through _state.update, and the combined Network.Type is recomputed from the set of active
 * entries, so unlimited transports outrank limited ones. Clients come from the injected factory,
 * which is given a URL from ServiceUrlsManager, a header list and the caller's Scope.
 */
package com.zalsavel.android.commons.network

import android.annotation.TargetApi
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.util.AndroidVersion
import com.zalsavel.android.commons.util.PlatformVersion

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NetworkImplV21(
    manager: ConnectivityManager,
    version: PlatformVersion,
    private val clientFactory: (ServiceUrl, List<Pair<String, String>>, Scope) -> NetworkClient,
    override val services: ServiceUrlsManager,
    private val _state: MutableState<Network.State>) : Network {

    constructor(
        manager: ConnectivityManager,
        version: PlatformVersion,
        clientFactory: (ServiceUrl, List<Pair<String, String>>, Scope) -> NetworkClient,
        services: ServiceUrlsManager
    ) : this(manager, version, clientFactory, services, MutableState.create(Network.State.Unknown))

    /**
     * Asks clientFactory for a client bound to the Api service URL, with no extra headers.
     */
    override fun sun(scope: Scope): NetworkClient {
        return clientFactory.invoke(services.getUrl(com.zalsavel.android.commons.network.Services.Api), emptyList(), scope)
    }

    /**
     * Same as sun, but targets the CardPayment URL and passes NetworkKt.PLANET_HEADERS.
     */
    override fun planet(scope: Scope): NetworkClient {
        return clientFactory.invoke(services.getUrl(com.zalsavel.android.commons.network.Services.CardPayment), NetworkKt.PLANET_HEADERS, scope)
    }

    override val state: State<Network.State>
        get() = _state

    /**
     * Declared before the init block because Kotlin runs property initializers and init blocks in
     * source order; registering it any earlier would pass an uninitialized callback.
     */
    private val callback = object : android.net.ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: android.net.Network) {
            _state.update {
                val capabilities = manager.getNetworkCapabilities(network);
                // A missing capabilities object falls back to Unknown rather than failing.
                val info = ActiveNetworkInfo(network.hashCode(), (capabilities?.toNetworkType()
                        ?: com.zalsavel.android.commons.network.Network.Type.Unknown))
                // A first connection replaces Unknown or Disconnected with a one-entry set, while
                // later connections are added to the existing set.
                val active = when (it) {
                    is Network.State.Connected -> { it.network + info }
                    else -> setOf(info)
                }
                Network.State.Connected(active.toNetworkType(), active)
            }
        }

        override fun onCapabilitiesChanged(network: android.net.Network, capabilities: android.net.NetworkCapabilities) {
            _state.update {
                val info = ActiveNetworkInfo(network.hashCode(), capabilities.toNetworkType())
                // Only networks already tracked are refreshed, so capability updates for unseen
                // networks leave the state untouched.
                when {
                    it is Network.State.Connected && it.network.contains(info) -> {
                        // Replace the entry for this network with the updated one
                        val updated = it.network.asSequence().filterNot { active -> active.network == info.network }.toSet() + info
                        val type = updated.toNetworkType()
                        // When neither the combined type, the set size nor this entry's type
                        // changed, the existing state is returned as is.
                        if (it.type != type || updated.size != it.network.size
                                || it.network.any { active -> active.network == info.network && active.type != info.type }) {
                            Network.State.Connected(type, updated)
                        } else {
                            it
                        }
                    }
                    else -> it
                }
            }
        }

        override fun onLost(network: android.net.Network?) {
            _state.update {
                when {
                    // A null network, or any non-Connected state, collapses to Disconnected.
                    it is Network.State.Connected && network != null -> {
                        val info = ActiveNetworkInfo(network.hashCode(), Network.Type.Unknown)
                        // Removing the last entry gives Disconnected, and removing one of two
                        // entries keeps Connected with a type recomputed from the survivor.
                        val updated = (it.network - info)
                        if (updated.isEmpty()) {
                            Network.State.Disconnected
                        } else if (updated.size != it.network.size) {
                            Network.State.Connected(updated.toNetworkType(), updated)
                        } else {
                            it
                        }
                    }
                    else -> Network.State.Disconnected
                }
            }
        }

        override fun onUnavailable() {
            _state.update { Network.State.Disconnected }
        }
    }

    /**
     * Without this seeding, the state stays Unknown until the first callback event, even if a
     * network is already active.
     */
    init {
        val builder = android.net.NetworkRequest.Builder()
        builder.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val request = builder.build()

        // On Marshmallow and later, the active Network can be inspected directly, while older
        // versions only expose NetworkInfo and the metered flag.
        if (version.isAtLeast(AndroidVersion.Marshmallow)) {
            val network = manager.activeNetwork
            if (network != null) {
                val capabilities = manager.getNetworkCapabilities(network)
                _state.update { com.zalsavel.android.commons.network.Network.State.Connected(capabilities?.toNetworkType()
                        ?: com.zalsavel.android.commons.network.Network.Type.Unknown) }
            }
        } else {
            val info = manager.activeNetworkInfo
            if (info != null && info.isConnected) {
                @Suppress("DEPRECATION")
                val type = if (manager.isActiveNetworkMetered) {
                    com.zalsavel.android.commons.network.Network.Type.Limited
                } else {
                    com.zalsavel.android.commons.network.Network.Type.Unlimited
                }
                _state.update { com.zalsavel.android.commons.network.Network.State.Connected(type) }
            }
        }

        manager.registerNetworkCallback(request, callback)
    }

    private fun NetworkCapabilities.toNetworkType(): Network.Type {
        return when {
            // Checks run top to bottom, so a network reporting both WIFI and CELLULAR transports
            // is treated as Unlimited.
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                    || hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Network.Type.Unlimited
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> Network.Type.Limited
            else -> Network.Type.Unknown
        }
    }

    // Unlimited wins; otherwise the first known type is kept
    private fun Set<ActiveNetworkInfo>.toNetworkType(): Network.Type {
        // Worked example: {Unknown, Limited} gives Limited, while {Limited, Unlimited} gives
        // Unlimited; once Unlimited is reached, a later Limited keeps it because the accumulator
        // is no longer Unknown.
        return asSequence().fold<ActiveNetworkInfo, Network.Type>(Network.Type.Unknown) { accumulator, value ->
            when (value.type) {
                Network.Type.Unlimited -> Network.Type.Unlimited
                Network.Type.Limited -> if (accumulator == Network.Type.Unknown) value.type else accumulator
                Network.Type.Unknown -> accumulator
            }
        }
    }
}
