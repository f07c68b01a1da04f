@file:JvmName("ContainersKt")

package com.zalsavel.payments.android.readers.vendors.datecs.crone

import java.security.MessageDigest
import java.security.SecureRandom

/** One SHA-256 digest per thread, for the hashes of encrypted containers. */
@JvmField
internal val sha256 = ThreadLocal<MessageDigest>()

/** The source of the random padding of encrypted containers. */
internal val random = SecureRandom()

/** A container that was sent in the clear: its data is a Crone frame. */
internal interface PlainResponseContainer : ResponseContainer {
    fun toCommand(): CroneCommand
}

/** An encrypted container after decryption: the sequence and session it carries, and its frame. */
internal interface DecryptedResponseContainer : ResponseContainer {
    val sequence: Int
    val session: Int

    fun toCommand(): CroneCommand
}
