/*
 * Wraps request bytes in a type 17 container frame with a six-byte header and a trailing checksum,
 * either plain with flags 0 or encrypted with flag bit 0x80. The encrypted form packs sequence,
 * command, length and data, then fills the rest with random bytes and adds a SHA-256 hash. It
 * encrypts everything after the header in place, and only then computes the checksum, so the
 * checksum covers the ciphertext.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone

import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter
import com.zalsavel.payments.android.readers.calculateXorChecksum
import com.zalsavel.payments.android.readers.storage.ChannelEncryption
import java.io.IOException
import java.security.DigestException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal interface RequestContainer {
    @Throws(IOException::class)
    fun write(writer: CharacteristicValueWriter)

    companion object {
        fun wrap(value: ByteArray, offset: Int = 0, size: Int = value.size): RequestContainer {
            // Bytes 2 and 3 are never set and stay zero from the new array.
            val result = ByteArray(size + 6 + 1)

            //type
            result[0] = 17

            //flags (unencrypted)
            result[1] = 0

            //data length
            result[4] = ((size shr 8) and 0xff).toByte()
            result[5] = (size and 0xff).toByte()

            //data
            System.arraycopy(value, offset, result, 6, size)

            //checksum
            result[result.lastIndex] = result.calculateXorChecksum(0, result.lastIndex)

            return RequestContainerImpl(result, 0, result.size)
        }

        @Throws(IOException::class, DigestException::class, NoSuchAlgorithmException::class)
        fun wrap(
            encryption: ChannelEncryption,
            command: Int,
            sequence: Int,
            value: ByteArray,
            offset: Int = 0,
            length: Int = value.size
        ): RequestContainer {
            //sequence, command, original data length, data and hash, padded to the key size
            val encryptedDataSize = (length + 8 + 32).let {
                it + (encryption.keySize - it % encryption.keySize)
            }
            // The random fill supplies the padding between the data and the hash. Every other byte
            // is overwritten below.
            val result = ByteArray(encryptedDataSize + 6 + 1).apply {
                //random padding
                for (i in indices) {
                    this[i] = (random.nextInt() and 0xff).toByte()
                }
            }

            //type
            result[0] = 17

            //flags (encrypted)
            result[1] = 128.toByte()
            // Cleared explicitly because the random fill also reached these header bytes.
            result[2] = 0
            result[3] = 0

            //data length
            result[4] = ((encryptedDataSize shr 8) and 0xff).toByte()
            result[5] = (encryptedDataSize and 0xff).toByte()

            //sequence
            result[6] = (sequence shr 8).toByte()
            result[7] = (sequence and 0xff).toByte()

            //command
            result[8] = (command shr 24).toByte()
            result[9] = ((command shr 16) and 0xff).toByte()
            result[10] = ((command shr 8) and 0xff).toByte()
            result[11] = (command and 0xff).toByte()

            //original data length
            result[12] = (length shr 8).toByte()
            result[13] = (length and 0xff).toByte()

            //data
            System.arraycopy(value, offset, result, 14, length)

            //hash of everything before it, placed in front of the checksum
            val digest = digest()
            // In the 71-byte frame for length 10, the hash covers bytes 0-37, header and random
            // padding included, and is written to bytes 38-69, just before checksum byte 70.
            digest.update(result, 0, result.size - 32 /*hash*/ - 1 /*checksum*/)
            digest.digest(result, result.size - 32 /*hash*/ - 1 /*checksum*/, 32 /*hash*/)

            //encrypt data
            //checksum has not been calculated yet, so exclude it
            encryption.encrypt(result, 6, encryptedDataSize, result, 6)

            //checksum
            result[result.lastIndex] = result.calculateXorChecksum(0, result.lastIndex)

            return RequestContainerImpl(result, 0, result.size)
        }

        //one SHA-256 instance per thread
        @Throws(NoSuchAlgorithmException::class)
        private fun digest(): MessageDigest {
            var digest: MessageDigest? = sha256.get()
            if (digest == null) {
                digest = MessageDigest.getInstance("SHA-256")
                sha256.set(digest)
            }
            // MessageDigest.digest resets the instance after each use, so the reused digest starts
            // clean on every call.
            return digest
        }
    }
}
