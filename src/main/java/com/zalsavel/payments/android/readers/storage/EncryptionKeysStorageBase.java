/*
 * Maps reader tags to key-store aliases and leaves the actual key-store access to subclasses
 * through addKey, deleteKey and getKey. Add, remove and encryption all derive the alias the same
 * way, so a key stored under a tag is found again under that tag.
 */
package com.zalsavel.payments.android.readers.storage;

import com.zalsavel.payments.android.readers.vendors.datecs.DatecsSecretGenerator;
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsSecretGeneratorImpl;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EncryptionKeysStorageBase implements EncryptionKeysStorage {
    private final KeyStore keyStore;

    public EncryptionKeysStorageBase(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    protected final KeyStore getKeyStore() {
        return keyStore;
    }

    @NotNull
    @Override
    public DatecsSecretGenerator secretGenerator() {
        // A new generator is returned on every call.
        return new DatecsSecretGeneratorImpl();
    }

    @Override
    public void add(@NotNull String tag, @NotNull byte[] key) {
        // The alias is the tag plus ":KEY", so tag "R1" becomes "R1:KEY".
        addKey(tag + ":KEY", key);
    }

    @Override
    public void remove(@NotNull String tag) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        deleteKey(tag + ":KEY");
    }

    @Nullable
    @Override
    public ChannelEncryption encryption(@NotNull String tag) {
        SecretKey key = getKey(tag + ":KEY");
        // A missing key under the alias yields null rather than an exception, so callers must
        // check the result.
        if (key != null) {
            return new ChannelEncryptionImpl(key);
        }
        return null;
    }

    protected abstract void addKey(@NotNull String alias, @NotNull byte[] key);

    protected abstract void deleteKey(@NotNull String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

    @Nullable
    protected abstract SecretKey getKey(@NotNull String alias);
}
