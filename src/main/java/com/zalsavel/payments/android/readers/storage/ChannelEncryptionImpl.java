/*
 * Encrypts and decrypts reader channel data with one AES key in CBC mode without padding, and
 * derives a key check value from that key. All three operations share one lazily created Cipher.
 * Each operation locks it, reinitialises it with the key and the shared IV, and runs doFinal
 * before releasing the lock.
 */
package com.zalsavel.payments.android.readers.storage;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class ChannelEncryptionImpl implements ChannelEncryption {
    private final SecretKey key;
    private final Lazy<Cipher> cipher;

    public ChannelEncryptionImpl(SecretKey key) {
        this.key = key;
        cipher = LazyKt.lazy(CipherFactory.INSTANCE);
    }

    @Override
    public int getKeySize() {
        // Reports a fixed 16 whatever the length of the key actually held.
        return 16;
    }

    @Override
    public byte[] getKcv() {
        try {
            byte[] encrypted;
            // The lock spans init and doFinal because a Cipher keeps state between the two calls;
            // another thread reinitialising in between would corrupt the result.
            synchronized (cipher) {
                Cipher instance = cipher.getValue();
                // Reinitialising with the same IV on every call restarts CBC chaining, so each
                // call is independent of earlier ones.
                instance.init(Cipher.ENCRYPT_MODE, key, EncryptionKeysStorageKt.IV_PARAMETER_SPEC);
                encrypted = instance.doFinal(EncryptionKeysStorageKt.KCV_INPUT);
            }
            // The key check value is the first three bytes of the encrypted check input
            return CollectionsKt.toByteArray(ArraysKt.take(encrypted, 3));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void encrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
        try {
            try {
                synchronized (cipher) {
                    Cipher instance = cipher.getValue();
                    instance.init(Cipher.ENCRYPT_MODE, key, EncryptionKeysStorageKt.IV_PARAMETER_SPEC);
                    // With no padding, inputLength must be a multiple of the 16-byte AES block: 32
                    // bytes encrypt to 32, while 20 bytes make doFinal throw, which surfaces as an
                    // IOException. The output array needs room for inputLength bytes from
                    // outputOffset.
                    instance.doFinal(input, inputOffset, inputLength, output, outputOffset);
                }
            } catch (IllegalStateException e) {
                throw new IOException("Error encrypting command", e);
            } catch (GeneralSecurityException e) {
                throw new IOException("Error encrypting command", e);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void decrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
        try {
            try {
                synchronized (cipher) {
                    Cipher instance = cipher.getValue();
                    instance.init(Cipher.DECRYPT_MODE, key, EncryptionKeysStorageKt.IV_PARAMETER_SPEC);
                    instance.doFinal(input, inputOffset, inputLength, output, outputOffset);
                }
            } catch (IllegalStateException e) {
                throw new IOException("Error decrypting command", e);
            } catch (GeneralSecurityException e) {
                throw new IOException("Error decrypting command", e);
            }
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
