/*
 * Builds network clients for the SDK as a three-argument Kotlin function, which
 * ZalsaVelSDK.Instance.init passes to Network.Companion.create. Each call combines the requested
 * service URL, header list and scope with the app info and auth fixed at construction.
 */
package com.zalsavel.payments.android.sdk;

import com.zalsavel.android.auth.ZalsaVelAuth;
import com.zalsavel.android.commons.network.NetworkClient;
import com.zalsavel.android.commons.network.Scope;
import com.zalsavel.android.commons.network.ServiceUrl;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.readers.core.network.NetworkClientImpl;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function3;

final class NetworkClientFactory implements Function3<ServiceUrl, List<Pair<String, String>>, Scope, NetworkClient> {

    private final AppInfo appInfo;

    private final ZalsaVelAuth auth;

    public NetworkClientFactory(AppInfo appInfo,
                                ZalsaVelAuth auth) {
        this.appInfo = appInfo;
        this.auth = auth;
    }

    @Override
    public NetworkClient invoke(ServiceUrl serviceUrl,
                                List<Pair<String, String>> headers,
                                Scope scope) {
        // Every invocation creates a new client, and nothing is cached here.
        return new NetworkClientImpl(serviceUrl, headers, scope, auth, appInfo);
    }
}
