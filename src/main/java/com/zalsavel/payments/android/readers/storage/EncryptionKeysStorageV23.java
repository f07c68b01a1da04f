/*
 * Keeps reader keys in the Android key store: raw key bytes are imported as AES secret entries
 * restricted to CBC without padding, and are later read back as SecretKey objects for channel
 * encryption.
 */
package com.zalsavel.payments.android.readers.storage;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@TargetApi(Build.VERSION_CODES.M)
public final class EncryptionKeysStorageV23 extends EncryptionKeysStorageBase {
    public EncryptionKeysStorageV23() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        super(KeyStore.getInstance("AndroidKeyStore"));
        // The key store must be loaded before any entry is accessed; null means no load
        // parameters.
        getKeyStore().load(null);
    }

    @Override
    protected void addKey(@NotNull String alias, @NotNull byte[] key) {
        try {
            // Randomized encryption is turned off so that the key store accepts a caller-chosen IV
            // for encryption; the channel cipher initialises with a shared IV spec, which the key
            // store would otherwise refuse.
            KeyProtection keyProtection = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("CBC")
                    .setEncryptionPaddings("NoPadding")
                    .setRandomizedEncryptionRequired(false)
                    .build();
            getKeyStore().setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(key, "AES")), keyProtection);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void deleteKey(@NotNull String alias) throws KeyStoreException {
        getKeyStore().deleteEntry(alias);
    }

    @Nullable
    @Override
    protected SecretKey getKey(@NotNull String alias) {
        try {
            // An alias with no entry gives null; an entry of another kind would fail the cast and
            // be rethrown.
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) getKeyStore().getEntry(alias, null);
            return entry != null ? entry.getSecretKey() : null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
