/*
 * Runs one side of an ECDH pairing on the P-256 curve and derives a shared 32-byte AES key and its
 * check value. The caller must feed values in order. remotePublicKey stores the peer's point and
 * the raw shared secret, and that point is needed before confirmValue or getNonce.
 * remoteConfirmValue must come before validate, and a successful validate stores the peer nonce
 * that confirmCode needs. The ECDH key pair, local nonce and AES key are created lazily on first
 * use and then stay fixed for the life of the instance.
 */
package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.readers.storage.KCV_INPUT
import kotlin.experimental.and
import com.zalsavel.android.commons.util.Log

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Security

import javax.crypto.KeyAgreement

import org.spongycastle.crypto.digests.SHA256Digest
import org.spongycastle.crypto.engines.AESEngine
import org.spongycastle.crypto.generators.HKDFBytesGenerator
import org.spongycastle.crypto.macs.CMac
import org.spongycastle.crypto.params.HKDFParameters
import org.spongycastle.crypto.params.KeyParameter
import org.spongycastle.jce.ECNamedCurveTable
import org.spongycastle.jce.interfaces.ECPublicKey
import org.spongycastle.jce.provider.BouncyCastleProvider
import org.spongycastle.jce.spec.ECPublicKeySpec

internal class DatecsSecretGeneratorImpl : DatecsSecretGenerator {

    private val keyPair by lazy {
        try {
            val parameterSpec = ECNamedCurveTable.getParameterSpec("prime256v1")
            KeyPairGenerator.getInstance("ECDH", "SC").apply {
                initialize(parameterSpec)
            }
                .generateKeyPair()
        } catch (e: ClassCastException) {
            throw AssertionError("Unexpected public key type")
        }
    }
    /**
     * Sixteen random bytes, which also serve as the AES-128 key for this side's CMAC values.
     */
    private val ourNonce by lazy {
        ByteArray(16).apply {
            SecureRandom().nextBytes(this)
        }
    }
    /**
     * Derived by HKDF-SHA256 from the raw ECDH secret with an empty salt and a fixed three-byte
     * info. Because it is lazy, a later remotePublicKey call changes secret but not the key
     * already cached here.
     */
    private val aesKey by lazy {
        val ikm = secret ?: error("Secret must be generated first")

        val info = byteArrayOf((0x45).toByte(), (0x4E).toByte(), (0x43).toByte())

        val hkdf = HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(ikm, ByteArray(0), info)) }

        ByteArray(32).also { output ->
            hkdf.generateBytes(output, 0, output.size)
        }
    }

    private var remoteConfirmValue: ByteArray? = null
    private var remotePublicKey: ByteArray? = null
    private var remoteNonce: ByteArray? = null
    private var secret: ByteArray? = null

    override fun getPublicKey(): ByteArray {
            val publicKey = keyPair.public as ECPublicKey
            val point = publicKey.q
            // Builds the compressed point form: a prefix of 0x03 when Y is odd and 0x02 when it is
            // even, followed by the X bytes at indices 1 to 32.
            val flag = if ((point.affineYCoord.encoded.last() and 0x01.toByte()) != 0x00.toByte()) 0x03.toByte() else 0x02.toByte()
            return ByteArray(33).apply {
                var i = 0
                set(i, flag)
                point.affineXCoord.encoded.forEach {
                    set(++i, it)
                }
            }
        }

    override fun remotePublicKey(publicKey: ByteArray): Boolean {
        try {
            // The secret is set only if decoding and agreement succeed. An
            // IllegalArgumentException leaves the earlier state as it was and returns false.
            secret = createSharedSecret(publicKey)
            // Drops the one-byte prefix, so for a compressed 33-byte point only the 32-byte X is
            // kept.
            remotePublicKey = publicKey.drop(1).toByteArray()
        } catch (e: IllegalArgumentException) {
            DatecsReaderV2Kt.getDatecsReaderV2(Log).e("Invalid public key from the unit", e)
            return false
        }
        return true
    }

    override fun remoteConfirmValue(remoteConfirmValue: ByteArray) {
        this.remoteConfirmValue = remoteConfirmValue
    }

    override fun confirmValue(): ByteArray {
        val publicKey = keyPair.public as ECPublicKey
        val x = publicKey.q.rawXCoord.encoded
        val remotePublicKey = remotePublicKey ?: error("Remote public key value must be specified first")
        // The CMAC is keyed by our nonce and computed over ourX, then remoteX, then a zero byte.
        return cmacDigest(x, remotePublicKey, ourNonce)
    }

    override fun validate(remoteNonce: ByteArray): Boolean {
        val remotePublicKey = remotePublicKey ?: error("Remote public key value must be specified first")
        val publicKey = keyPair.public as ECPublicKey
        // Recomputes the peer's value with the roles swapped: remoteX then ourX, keyed by the
        // peer's nonce. It returns false if no remote confirm value was given, and the nonce is
        // stored only on a match.
        val pairConfirm = cmacDigest(remotePublicKey, publicKey.q.rawXCoord.encoded, remoteNonce)
        return remoteConfirmValue?.contentEquals(pairConfirm)?.also { if (it) this.remoteNonce = remoteNonce } ?: false
    }

    override fun getNonce(): ByteArray = if (remotePublicKey != null) ourNonce else error("Pair public key value must be specified first")

    override fun confirmCode(): Int {
        val publicKey = keyPair.public as ECPublicKey
        val x = publicKey.q.rawXCoord.encoded
        val remotePublicKey = remotePublicKey ?: error("Remote public key value must be specified first")
        val remoteNonce = remoteNonce ?: error("Remote nonce value must be specified first")
        // Reduces the 32-bit CMAC tail to six decimal digits, 0 to 999999. For example, tail bytes
        // 00 0F 42 41 give 1000001, which becomes 1.
        return (cmacCode(x, remotePublicKey, ourNonce, remoteNonce) % 1000000).toInt()
    }

    /**
     * Encrypts one AES block of KCV_INPUT under the key and returns the first three bytes of the
     * result.
     */
    fun kcv(initialKey: ByteArray): ByteArray {
        if (initialKey.size != 32) throw IllegalArgumentException("Invalid key size. Must be 256 bits")

        val blockCipher = AESEngine()
        val cipher = ByteArray(blockCipher.blockSize)
        blockCipher.init(true, KeyParameter(initialKey))
        blockCipher.processBlock(KCV_INPUT, 0, cipher, 0)
        return cipher.take(3).toByteArray()
    }

    override fun secretKCV() = kcv(aesKey)

    override fun secret() = aesKey

    private fun createSharedSecret(encodedPoint: ByteArray): ByteArray {
        val ecParameterSpec = ECNamedCurveTable.getParameterSpec("prime256v1")
        val curve = ecParameterSpec.curve

        // decodePoint throws IllegalArgumentException for bytes that are not a point on the curve,
        // and remotePublicKey turns that into false.
        val publicKey = curve.decodePoint(encodedPoint)
        val pubKeySpec = ECPublicKeySpec(publicKey, ecParameterSpec)

        val keyFactory = KeyFactory.getInstance("ECDH", "SC")
        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(keyPair.private)
        keyAgreement.doPhase(keyFactory.generatePublic(pubKeySpec), true)
        return keyAgreement.generateSecret()
    }

    private fun cmacDigest(first: ByteArray, second: ByteArray, key: ByteArray): ByteArray {
        val cmac = CMac(AESEngine())
        cmac.init(KeyParameter(key))
        cmac.update(first, 0, first.size)
        cmac.update(second, 0, second.size)
        cmac.update(0x00)
        // cmac.macSize is the AES block size, so the result has 16 bytes.
        return ByteArray(cmac.macSize).apply { cmac.doFinal(this, 0) }
    }

    private fun cmacCode(encodedPoint: ByteArray, pairKey: ByteArray, ourNonce: ByteArray, pairNonce: ByteArray): Long {
        val cmac = CMac(AESEngine())
        cmac.init(KeyParameter(ourNonce))
        cmac.update(encodedPoint, 0, encodedPoint.size)
        cmac.update(pairKey, 0, pairKey.size)
        cmac.update(pairNonce, 0, pairNonce.size)

        val digest = ByteArray(cmac.macSize).apply { cmac.doFinal(this, 0) }
        // Reads bytes 12 to 15 as an unsigned big-endian 32-bit value. Masking each byte with 0xFF
        // stops sign extension.
        return digest[12].toLong() and 0xFF shl 24 or (digest[13].toLong() and 0xFF shl 16) or
                ((digest[14].toLong() and 0xFF) shl 8) or (digest[15].toLong() and 0xFF)
    }

    init {
        // The init block runs before any lazy property is read, so the provider at position 1 is
        // present when the "SC" lookups run. The same provider is also chosen first for the
        // KeyAgreement lookup, which names no provider.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }
}
