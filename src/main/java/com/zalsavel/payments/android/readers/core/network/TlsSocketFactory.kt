/*
 * Wraps the platform's TLS socket factory. Each createSocket overload delegates, then limits the
 * new socket to TLS 1.1 and 1.2. Cipher suite queries pass through unchanged.
 */
package com.zalsavel.payments.android.readers.core.network

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Turns TLS 1.1 and 1.2 on for every socket, which platforms before Lollipop leave off.
 */
class TlsSocketFactory : SSLSocketFactory() {
    /**
     * init(null, null, null) uses the default key managers, trust managers and random source.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    /**
     * Only the supported versions among TLSv1.1 and TLSv1.2 stay enabled, so TLSv1 and TLSv1.3 are
     * switched off. If neither is supported, the enabled list is empty. Non-SSL sockets are
     * returned untouched.
     */
    private fun Socket.enableTls(): Socket = apply {
        if (this is SSLSocket) enabledProtocols = supportedProtocols.filter { it == "TLSv1.1" || it == "TLSv1.2" }.toTypedArray()
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * Layers TLS over an existing socket s, and autoClose decides whether closing the TLS socket
     * also closes s.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        delegate.createSocket(s, host, port, autoClose).enableTls()

    override fun createSocket(host: String, port: Int): Socket = delegate.createSocket(host, port).enableTls()

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        delegate.createSocket(host, port, localHost, localPort).enableTls()

    override fun createSocket(host: InetAddress, port: Int): Socket = delegate.createSocket(host, port).enableTls()

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        delegate.createSocket(address, port, localAddress, localPort).enableTls()
}
