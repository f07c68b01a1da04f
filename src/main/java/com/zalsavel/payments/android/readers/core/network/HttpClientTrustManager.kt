package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.commons.util.AndroidVersion
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.android.net.HttpClient

import java.security.KeyStore
import java.util.Arrays

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * On devices below Lollipop, sets [TlsSocketFactory] on the [builder] together with the
 * platform's default X509 trust manager.
 *
 * @param builder of the HttpClient
 * @return the same [builder]
 * @throws IllegalStateException if the platform does not provide exactly one X509 trust manager
 */
fun HttpClient.Builder.addTrustManager(): HttpClient.Builder {
    // Only below Lollipop is a socket factory set here; on newer versions the builder comes back
    // unchanged.
    if (!Platform.version.isAtLeast(AndroidVersion.Lollipop)) {
        // The typed null selects init(KeyStore), so the factory uses the platform's default trust
        // store.
        var keyStore = null as KeyStore?
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        val trustManagers = trustManagerFactory.trustManagers
        // Anything but one X509TrustManager fails fast, because sslSocketFactory below takes
        // exactly that type.
        if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
            throw IllegalStateException("Unexpected default trust managers: " + Arrays.toString(trustManagers))
        }
        val trustManager = trustManagers[0] as X509TrustManager
        val sslSocketFactory = TlsSocketFactory()
        sslSocketFactory(sslSocketFactory, trustManager)
    }
    return this
}
