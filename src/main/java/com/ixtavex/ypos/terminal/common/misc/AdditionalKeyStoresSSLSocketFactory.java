/*
 * Builds TLS sockets that trust both the platform's default certificate authorities and the
 * certificates in a supplied key store, and that limit the protocols and, below Android 5, the
 * cipher suites. A static block probes one default socket when the class loads and stores the
 * results in two arrays that every instance shares. The constructor installs a
 * KeyStoreTrustManager in a TLS SSLContext and keeps that context's socket factory as the
 * delegate. Each createSocket overload asks the delegate for a socket and then passes any
 * SSLSocket it gets back through upgradeTLS. KeyStoreTrustManager accepts a server chain as soon
 * as one of its gathered trust managers accepts it.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.os.Build;
import android.text.TextUtils;

import com.ixtavex.ypos.terminal.common.util.AppLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AdditionalKeyStoresSSLSocketFactory extends SSLSocketFactory {
    /**
     * Stays null if the probe fails or yields no socket; upgradeTLS then leaves the socket's own
     * protocol list unchanged.
     */
    static String[] protocols;
    /**
     * Only set below Android 5 (Lollipop), so on newer devices it stays null and both cipher
     * getters fall back to the delegate.
     */
    static String[] cipherSuites;

    static {
        try {
            // An unconnected socket, used only to read its supported and enabled lists.
            SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            if (s != null) {
                // disable SSL, keep only the TLS protocols
                List<String> protocolsList = new LinkedList<>();
                for (String p : s.getSupportedProtocols()) {
                    // The name is upper-cased before matching, so "SSLv3" and "sslv3" are both
                    // dropped while "TLSv1.2" is kept.
                    if (!p.toUpperCase().contains("SSL")) {
                        protocolsList.add(p);
                    }
                }
                AppLogger.logDebug("Setting allowed TLS protocols: " + TextUtils.join(", ", protocolsList));
                protocols = protocolsList.toArray(new String[protocolsList.size()]);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    List<String> preferredCiphers = Arrays.asList(
                        "TLS_RSA_WITH_AES_256_GCM_SHA384",
                        "TLS_RSA_WITH_AES_128_GCM_SHA256",
                        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                        "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                        "TLS_RSA_WITH_AES_128_CBC_SHA",
                        "TLS_RSA_WITH_AES_256_CBC_SHA",
                        "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                        "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
                        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"
                    );
                    List<String> availableCiphers = Arrays.asList(s.getSupportedCipherSuites());
                    AppLogger.logDebug("Available cipher suites: " + TextUtils.join(", ", availableCiphers));
                    AppLogger.logDebug("Cipher suites enabled by default: " +
                        TextUtils.join(", ", s.getEnabledCipherSuites()));

                    // first are those that we find acceptable and the device does support
                    HashSet<String> ciphers = new HashSet<>(preferredCiphers);
                    // Keeps only preferred suites the device supports, because
                    // setEnabledCipherSuites rejects names the socket does not support.
                    ciphers.retainAll(availableCiphers);

                    // then are all those that the device enables by default
                    ciphers.addAll(new HashSet<String>(Arrays.asList(s.getEnabledCipherSuites())));

                    AppLogger.logDebug("Enabling (only) those TLS ciphers: " +
                            TextUtils.join(", ", ciphers));

                    // The set is the union of the preferred suites the device supports and the
                    // suites it enables by default; duplicates collapse in the HashSet.
                    cipherSuites = ciphers.toArray(new String[ciphers.size()]);
                }
            }
        } catch (IOException e) {
            // swallow
            AppLogger.logError("Couldn't determine default TLS settings");
        }
    }

    /**
     * Runs before the constructor body, which is why the constructor declares
     * NoSuchAlgorithmException.
     */
    protected SSLContext sslContext = SSLContext.getInstance("TLS");
    private SSLSocketFactory delegate;
    private final KeyStoreTrustManager trustManager;

    public AdditionalKeyStoresSSLSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        try {
            trustManager = new KeyStoreTrustManager(keyStore);

            // Null key managers means no client certificate is offered; a null SecureRandom leaves
            // the platform default in place.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            delegate = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Any security failure during setup surfaces as an AssertionError carrying the original
            // exception as its cause.
            throw new AssertionError(e);
        }
    }

    /**
     * Called on each new socket before it is handed out, so the limits are in force before any
     * handshake takes place.
     */
    private void upgradeTLS(final SSLSocket s) {
        if (protocols != null) {
            AppLogger.logDebug("Setting allowed TLS protocols: " + TextUtils.join(", ", protocols));
            s.setEnabledProtocols(protocols);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (cipherSuites != null) {
                AppLogger.logDebug("Setting allowed TLS ciphers for Android <5: " + TextUtils.join(", ", cipherSuites));
                s.setEnabledCipherSuites(cipherSuites);
            }
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // The statically computed array; on Android 5 and above or when the probe failed, the
        // delegate's suites.
        return cipherSuites != null ? cipherSuites : delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        // Returns the same computed array as getDefaultCipherSuites when it is set, rather than
        // the full list the delegate supports.
        return cipherSuites != null ? cipherSuites : delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s for the given host and port.
        final Socket socket = delegate.createSocket(s, host, port, autoClose);
        // A socket that is not an SSLSocket is returned unchanged.
        if (socket instanceof SSLSocket) upgradeTLS((SSLSocket) socket);
        return socket;
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        final Socket socket = delegate.createSocket(host, port);
        if (socket instanceof SSLSocket) upgradeTLS((SSLSocket) socket);
        return socket;
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException, UnknownHostException {
        final Socket socket = delegate.createSocket(host, port, localHost, localPort);
        if (socket instanceof SSLSocket) upgradeTLS((SSLSocket) socket);
        return socket;
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        final Socket socket = delegate.createSocket(host, port);
        if (socket instanceof SSLSocket) upgradeTLS((SSLSocket) socket);
        return socket;
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        final Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        if (socket instanceof SSLSocket) upgradeTLS((SSLSocket) socket);
        return socket;
    }

    /**
     * Combines the default trust managers with one set per given key store, so a certificate
     * trusted by either source passes.
     */
    public static class KeyStoreTrustManager implements X509TrustManager {
        /**
         * The default platform managers come first, then those of each key store in argument
         * order; index 0 is used for client checks.
         */
        protected ArrayList<X509TrustManager> managers = new ArrayList<>();

        protected KeyStoreTrustManager(KeyStore... keyStores) {
            final ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();

            try {
                final TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store makes the factory use the platform's default trust store.
                original.init((KeyStore) null);
                factories.add(original);

                for (KeyStore keyStore : keyStores) {
                    final TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    additionalCerts.init(keyStore);
                    factories.add(additionalCerts);
                }

            } catch (Exception e) {
                // Wraps any failure in an unchecked exception, which passes through the outer
                // constructor's GeneralSecurityException catch.
                throw new RuntimeException(e);
            }


            for (TrustManagerFactory tmf : factories)
                for (TrustManager tm : tmf.getTrustManagers())
                    if (tm instanceof X509TrustManager)
                        managers.add((X509TrustManager) tm );

            // Fails at construction time instead of failing later on the first certificate check.
            if (managers.size() == 0) {
                throw new RuntimeException("Couldn't find any X509TrustManagers");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains are checked against the first manager only, which is a default
            // platform manager.
            managers.get(0).checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Example: a chain issued by a CA found only in the added key store fails the default
            // manager, is caught, and then passes the next manager.
            for (X509TrustManager tm : managers) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                }
                catch (CertificateException e) {
                    /* pass to the next manager */
                }
            }

            // Reached only when every manager rejected the chain; the earlier exceptions are
            // dropped and this one has no message.
            throw new CertificateException();
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Concatenates every manager's issuers, so an issuer present in both sources appears
            // twice.
            ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
            for (X509TrustManager tm : managers)
                list.addAll(Arrays.asList(tm.getAcceptedIssuers()));

            return list.toArray(new X509Certificate[list.size()]);
        }
    }

    /**
     * Returns the instance installed in sslContext, the one that decides server trust for sockets
     * from this factory.
     */
    public KeyStoreTrustManager getTrustManager() {
        return trustManager;
    }
}
