/*
 * Registers a JCA provider named "AndroidKeyStore" whose key store keeps entries in a static
 * in-memory map. KeyStore.getInstance for that type then gets an Spi instance that reads and
 * writes this one map. Only secret keys can be stored. The map outlives single tests and is
 * emptied only by install. A JUnit run listener calls install once, when the run starts.
 */
package com.zalsavel.payments.android.readers;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The phone's "AndroidKeyStore", which Robolectric lacks: secret keys kept in memory. */
public final class InMemoryAndroidKeyStore extends Provider {
    /**
     * Static, so every Spi instance the provider creates sees the same entries; concurrent, so
     * several threads may use it.
     */
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    public InMemoryAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests");
        // Maps the key store type to the Spi class by name; the JCA creates it by reflection,
        // which needs the class public with a no-argument constructor.
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    /**
     * Installs it before the first test, as a phone has it from the start: the app's pin pad sets the
     * SDK up when the hardware register first loads, in whichever test that is (surefire's listener).
     */
    public static final class BeforeTheRun extends org.junit.runner.notification.RunListener {
        @Override public void testRunStarted(org.junit.runner.Description description) {
            install();
        }
    }

    public static void install() {
        // Security.addProvider does nothing when a provider with the same name is installed, so
        // the old one is removed first. The new one is added at the end of the provider list.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new InMemoryAndroidKeyStore());
        ENTRIES.clear();
    }

    public static final class Spi extends KeyStoreSpi {
        /**
         * The protection parameter is ignored, as is every password below.
         */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) {
            ENTRIES.put(alias, entry);
        }

        /**
         * Only a secret key entry yields a key; an unknown alias or any other entry type gives
         * null.
         */
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * No creation time is stored; a known alias answers with the time of the query.
         */
        @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }

        /**
         * The key is cast to SecretKey, so storing any other kind of key throws
         * ClassCastException; the certificate chain is dropped.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new KeyStore.SecretKeyEntry((javax.crypto.SecretKey) key));
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        /**
         * Every stored alias counts as a key entry, since only key entries can be stored.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Store and load do nothing; the entries live only in the map for as long as the JVM runs.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
