/*
 * Declares one Crone command frame. It offers byte access, the raw bytes and parsed header fields,
 * and a validity check. It can be sent through a CharacteristicValueWriter, and encrypt() turns it
 * into a RequestContainer using a channel encryption and a counter.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.crone

import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter
import com.zalsavel.payments.android.readers.TlvReader
import com.zalsavel.payments.android.readers.storage.ChannelEncryption
import java.io.IOException
import java.security.DigestException
import java.security.NoSuchAlgorithmException

internal interface CroneCommand {
    operator fun get(index: Int): Byte

    val size: Int

    fun rawData(): ByteArray

    fun asSequence(): Sequence<Byte>

    fun tlvReader(): TlvReader

    val status: Int

    val command: Int

    val sequence: Short

    fun isValid(): Boolean

    override fun toString(): String

    @Throws(IOException::class)
    fun write(writer: CharacteristicValueWriter)

    @Throws(IOException::class, DigestException::class, NoSuchAlgorithmException::class)
    fun encrypt(encryption: ChannelEncryption?, counter: Int): RequestContainer

    companion object {
        /**
         * Passes the array and bounds as given to CroneCommandImpl, the same wrapping
         * CommandBuilder.build() applies to its finished frame.
         */
        fun wrap(value: ByteArray, offset: Int = 0, size: Int = value.size): CroneCommand {
            return CroneCommandImpl(value, offset, size)
        }
    }
}
