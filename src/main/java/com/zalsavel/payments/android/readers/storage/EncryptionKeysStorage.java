/*
 * Defines per-reader key storage, where keys are added, looked up as channel encryption and
 * removed by reader tag, and a secret generator is supplied. Companion.create picks the
 * implementation by Android version.
 */
package com.zalsavel.payments.android.readers.storage;

import android.content.Context;

import com.zalsavel.android.commons.util.AndroidVersion;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsSecretGenerator;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public interface EncryptionKeysStorage {
    Companion Companion = new Companion();

    void add(String tag, byte[] key);

    ChannelEncryption encryption(String tag);

    void remove(String tag) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

    DatecsSecretGenerator secretGenerator();

    final class Companion {
        private Companion() {}

        public final EncryptionKeysStorage create(Context context, String name) {
            try {
                // On Marshmallow and later, keys go to the Android key store; older versions use a
                // store built on the BouncyCastle KeyStore type, which also takes the context and
                // name.
                return Platform.Companion.getVersion().isAtLeast(AndroidVersion.Marshmallow)
                        ? new EncryptionKeysStorageV23()
                        : new EncryptionKeysStorageV14(context, name, KeyStore.getInstance("BouncyCastle"));
            } catch (Throwable e) {
                // Checked exceptions from KeyStore lookup or construction are rethrown unchecked.
                throw sneakyThrow(e);
            }
        }

        // Rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
