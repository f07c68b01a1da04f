/*
 * Keeps AES secret keys in a KeyStore that is saved to a password-protected file in the app's
 * files directory. The constructor loads that file, or starts an empty store when the file is
 * missing or cannot be read. Every addKey and deleteKey writes the whole store back to the file,
 * while getKey only reads entries from the store with the same password.
 */
package com.zalsavel.payments.android.readers.storage

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

internal class EncryptionKeysStorageV14 @Throws(IOException::class, NoSuchAlgorithmException::class, CertificateException::class) constructor(
    context: Context,
    private val password: String,
    store: KeyStore
) : EncryptionKeysStorageBase(store) {
    private val keychainFile = File(context.filesDir, "datecs-reader.keychain")

    init {
        var wasLoaded = false
        if (keychainFile.exists()) {
            try {
                FileInputStream(keychainFile).use { store.load(it, password.toCharArray()) }
                wasLoaded = true
            } catch (e: IOException) {
                // An IOException here covers a wrong password or corrupt data, so the bad file is
                // removed and the next save writes a fresh one.
                keychainFile.delete()
            }
        }
        if (!wasLoaded) {
            // Loading with null sets up an empty store, because a KeyStore must be loaded before
            // any entry is read or written.
            store.load(null)
        }
    }

    override fun addKey(alias: String, key: ByteArray) {
        val protection = KeyStore.PasswordProtection(password.toCharArray())
        keyStore.setEntry(alias, KeyStore.SecretKeyEntry(SecretKeySpec(key, "AES")), protection)
        FileOutputStream(keychainFile).use { keyStore.store(it, password.toCharArray()) }
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override fun deleteKey(alias: String) {
        keyStore.deleteEntry(alias)
        FileOutputStream(keychainFile).use { keyStore.store(it, password.toCharArray()) }
    }

    override fun getKey(alias: String): SecretKey? {
        // The cast allows null because getEntry returns null for an unknown alias, which makes
        // getKey return null too.
        val entry = keyStore.getEntry(alias, KeyStore.PasswordProtection(password.toCharArray())) as KeyStore.SecretKeyEntry?
        return entry?.secretKey
    }
}
