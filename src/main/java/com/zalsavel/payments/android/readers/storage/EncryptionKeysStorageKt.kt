@file:JvmName("EncryptionKeysStorageKt")

package com.zalsavel.payments.android.readers.storage

import javax.crypto.spec.IvParameterSpec

/** The channel is encrypted with a zero initialisation vector: each container is ciphered alone. */
@JvmField
internal val IV_PARAMETER_SPEC = IvParameterSpec(ByteArray(16))

/** A key's check value is the start of one zero block encrypted with it. */
@JvmField
internal val KCV_INPUT = ByteArray(16)
