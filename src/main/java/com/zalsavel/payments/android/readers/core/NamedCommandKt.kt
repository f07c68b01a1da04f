/*
 * Holds the shared constants for the command text parser and the binary block format, plus the
 * hex-text decoding that ParametrisedCommandImpl uses to turn command strings into bytes.
 */
@file:JvmName("NamedCommandKt")

package com.zalsavel.payments.android.readers.core

import java.io.IOException

internal const val COMMAND_BLOCK_TAG_HEX = 1
internal const val COMMAND_BLOCK_TAG_PARAMETER = 2
internal const val COMMAND_HAS_CHECKSUM = "HAS_CHECKSUM"
internal const val COMMAND_HEX = "HEX"
internal const val COMMAND_PARAMETERS = "PARAMETERS"
internal const val COMMAND_PARAM_LENGTH = "FIXED_LENGTH"
internal const val COMMAND_PARSER_STATE_BYTE = 0
internal const val COMMAND_PARSER_STATE_PARAMETER = 1

/**
 * Maps one hex digit of either case to 0..15; any other character throws NumberFormatException,
 * which parseByteArrayString rethrows as IOException.
 */
private fun Char.toNumber(): Int =
    when (this) {
        in '0'..'9' -> this - '0'
        in 'A'..'F' -> this - 'A' + 0xa
        in 'a'..'f' -> this - 'a' + 0xa
        else -> throw NumberFormatException("Character $this is not a HEX digit")
    }

/**
 * start and length count characters, two per output byte: "0A1B" gives 0x0A, 0x1B, and an odd
 * length is rejected before decoding.
 */
internal fun String.parseByteArrayString(start: Int = 0, length: Int = this.length): ByteArray {

    if (length % 2 != 0) {
        throw IOException("Wrong amount of chars in command [${this}]")
    }

    try {
        return ByteArray(length / 2) { i ->
            val j = start + i * 2
            (this[j].toNumber() * 16 + this[j + 1].toNumber()).toByte()
        }
    } catch (e: NumberFormatException) {
        throw IOException("Command [${this}] contains invalid character", e)
    }
}
