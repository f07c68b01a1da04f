/*
 * Translates between reader commands and the byte payloads of CroneCommand messages.
 * toCroneCommand picks a command code from the constants below for each supported ReaderCommand
 * type, fills its payload through small pack and build helpers, and builds it with CommandBuilder
 * under the caller's sequence number. Wrapped ParametrisedCommand builders go through the Builder
 * extension instead. In the other direction, the CroneCommand extensions walk the message's TLV
 * tags with tlvReader and turn them into device info, payment method, gratuity amount, barcode
 * text, an application list or PIN attempt state. Display text is laid out by
 * buildDisplayTextPayload, which wraps long lines with prepareText.
 */
@file:JvmName("Known_commandsKt")

package com.zalsavel.payments.android.readers.vendors.datecs.crone

import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.payment.CardPaymentApp
import com.zalsavel.payments.android.payment.PaymentMethod
import com.zalsavel.payments.android.payment.RemoveCardCommand
import com.zalsavel.payments.android.payment.TransactionAuthorizerReaderCommand
import com.zalsavel.payments.android.payment.TransactionsInitializer
import com.zalsavel.payments.android.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.ReaderBatteryState
import com.zalsavel.payments.android.readers.core.ReaderCapabilities
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReaderCommand
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import java.nio.charset.Charset

/**
 * Font heights and SCREEN_HEIGHT share one unit, so buildDisplayTextPayload can subtract the
 * height of the text block from the screen height to center it vertically.
 */
private const val SMALL_FONT_HEIGHT = 8

private const val LARGE_FONT_HEIGHT = 16

private const val SCREEN_HEIGHT = 32

/**
 * Line length limit used by prepareText. It is also the length above which buildDisplayTextPayload
 * tries wrapping at all.
 */
private const val MAX_CHARS_IN_LINE = 20

/**
 * Command codes passed to CommandBuilder as the message type. StartPairing and VerifyKey both use
 * COMMAND_START_PAIRING and differ only in their first payload byte.
 */
internal const val COMMAND_DEVICE_INFO              = 257
internal const val COMMAND_GET_CARD_STATUS          = 258
internal const val COMMAND_INIT_BARCODE_SCANNER     = 259
internal const val COMMAND_INIT_TX                  = 1025
internal const val COMMAND_CANCEL_TX                = 1027
internal const val COMMAND_CAPTURE_GRATUITY         = 1029
internal const val COMMAND_CANCEL_GRATUITY          = 1030
internal const val COMMAND_SELECT_APP               = 1031
internal const val COMMAND_ONLINE_AUTH_REQUIRED     = 1153
internal const val COMMAND_TRANSACTION_COMPLETED    = 1154
internal const val COMMAND_ONLINE_PIN_COMPLETED     = 1155
internal const val COMMAND_APPS_LIST                = 1156
internal const val COMMAND_PIN_ENTRY_STARTED        = 1178
internal const val COMMAND_PIN_ENTRY_CANCELED       = 1180
internal const val COMMAND_PIN_DIGIT_ENTERED        = 1183
internal const val COMMAND_PIN_ENTRY_SCREEN_SHOWN   = 1190
internal const val COMMAND_DISPLAY_TEXT             = 1281
internal const val COMMAND_BARCODE_SCANNED          = 1285
internal const val COMMAND_START_PAIRING            = 2049
internal const val COMMAND_CONFIRMATION_VALUE       = 2050
internal const val COMMAND_NONCE_VALUE              = 2051
internal const val COMMAND_DISPLAY_CHECK_VALUE      = 2052
internal const val COMMAND_FINALIZE_BONDING         = 2053
internal const val COMMAND_COMPLETE_PAIRING         = 32932
internal const val COMMAND_CARD_INSERTED            = 33171
internal const val COMMAND_CARD_REMOVED             = 33172
internal const val COMMAND_CARD_SWIPED              = 33173
internal const val COMMAND_CTLS_CARD_READ           = 33174
internal const val COMMAND_DEVICE_CVM_REQUIRED      = 33182
internal const val COMMAND_TRY_OTHER_CARD           = 33185
internal const val COMMAND_TRY_OTHER_INTERFACE      = 33186
internal const val COMMAND_CHARGING_STARTED         = 33431
internal const val COMMAND_CHARGING_STOPPED         = 33432

internal const val GRATUITY_ERROR_TIMEOUT           = 9
internal const val GRATUITY_ERROR_CANCELED          = 18

internal const val PAYMENT_METHOD_CHIP              = 0
internal const val PAYMENT_METHOD_CONTACTLESS       = 1
internal const val PAYMENT_METHOD_MAGSTRIPE         = 2

/**
 * buildFinalizeBonding writes STATUS_OK for a confirmed check value and
 * STATUS_CHECK_VALUE_REJECTED otherwise, as the first payload byte.
 */
internal const val STATUS_OK                        = 0
internal const val STATUS_CHECK_VALUE_TIMOUT        = 9
internal const val STATUS_CHECK_VALUE_REJECTED      = 18

/**
 * Bit masks tested against the second byte of the INFO_TAG_HW_CAPABILITIES value in toDeviceInfo.
 */
internal const val SUPPORTS_CONTACTLESS             = 1
internal const val SUPPORTS_MAGSTRIPE               = 16

/**
 * Written at offset 1 of the display text payload. LEFT is the default there, and the remove-card
 * message uses CENTER.
 */
internal const val TEXT_ALIGNMENT_NONE: Byte        = 0
internal const val TEXT_ALIGNMENT_RIGHT: Byte       = 1
internal const val TEXT_ALIGNMENT_LEFT: Byte        = 2
internal const val TEXT_ALIGNMENT_CENTER: Byte      = 3

/**
 * Written at offset 5 of the display text payload. buildDisplayTextPayload only ever writes
 * LATIN1.
 */
internal const val TEXT_CODEPAGE_LATIN1: Byte       = 0
internal const val TEXT_CODEPAGE_LATIN2: Byte       = 1
internal const val TEXT_CODEPAGE_LATIN3: Byte       = 2
internal const val TEXT_CODEPAGE_LATIN4: Byte       = 3
internal const val TEXT_CODEPAGE_CYRILLIC: Byte     = 4
internal const val TEXT_CODEPAGE_ARABIC: Byte       = 5
internal const val TEXT_CODEPAGE_GREEK: Byte        = 6
internal const val TEXT_CODEPAGE_HEBREW: Byte       = 7
internal const val TEXT_CODEPAGE_LATIN5: Byte       = 8
internal const val TEXT_CODEPAGE_LATIN6: Byte       = 9

/**
 * Written at offset 2 of the display text payload, where they also choose the font height. Any
 * other value makes buildDisplayTextPayload throw AssertionError.
 */
internal const val TEXT_SIZE_SMALL: Byte            = 0
internal const val TEXT_SIZE_LARGE: Byte            = 1

/**
 * Dispatches on the runtime type of command, so branch order only matters for overlapping types.
 * Types with no branch throw IllegalArgumentException naming the class. seqNum is passed to every
 * CommandBuilder unchanged.
 */
internal fun toCroneCommand(
    command: ReaderCommand,
    seqNum: Short
): CroneCommand {

    return when (command) {
        is ManagerReaderCommand.GetInfo -> {
            buildGetDeviceInfo(builder = CommandBuilder(seqNum, COMMAND_DEVICE_INFO))
                .build()
        }

        is DatecsReaderCommand.StartPairing -> {
            val data = packStartPairing(false, command.key)
            CommandBuilder(seqNum, COMMAND_START_PAIRING)
                .data(data)
                .build()
        }

        is DatecsReaderCommand.VerifyKey -> {
            // Same code and layout as StartPairing, but the first byte is 1 and the payload
            // carries the KCV instead of the key.
            val data = packStartPairing(true, command.kcv)
            CommandBuilder(seqNum, COMMAND_START_PAIRING)
                .data(data)
                .build()
        }

        is DatecsReaderCommand.ShareNonce -> {
            CommandBuilder(seqNum, COMMAND_NONCE_VALUE)
                .data(command.nonce)
                .build()
        }

        is DatecsReaderCommand.ShareConfirm -> {
            CommandBuilder(seqNum, COMMAND_CONFIRMATION_VALUE)
                .data(command.confirm)
                .build()
        }

        is DatecsReaderCommand.DisplayCheckValue -> {
            // This message carries only the command code and no payload.
            CommandBuilder(seqNum, COMMAND_DISPLAY_CHECK_VALUE)
                .build()
        }

        is DatecsReaderCommand.FinalizeBonding -> {
            val data = buildFinalizeBonding(command.kcv, command.isConfirmed)
            CommandBuilder(seqNum, COMMAND_FINALIZE_BONDING)
                .data(data)
                .build()
        }

        is ReaderConfigurator.Command.BatchCommand -> command.command.toCroneCommand(seqNum)

        is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> command.command.toCroneCommand(seqNum)

        is DatecsDescriptorsFetcherCommands.RunCommand -> command.command.toCroneCommand(seqNum)

        is TransactionAuthorizerReaderCommand.RunCommand -> command.command.toCroneCommand(seqNum)

        is RemoveCardCommand.ShowRemoveCardMessage -> CommandBuilder(seqNum, COMMAND_DISPLAY_TEXT)
            .data(
                data                = buildDisplayTextPayload(command.message, alignment = TEXT_ALIGNMENT_CENTER)
            )
            .build()

        is DatecsReaderCommand.EnableBarcodeScanner ->
            CommandBuilder(seqNum, COMMAND_INIT_BARCODE_SCANNER)
                .data(
                    data = byteArrayOf(
                        0x00,
                        0x01
                    )
                )
                .build()

        is TransactionsInitializer.Command.SelectExtApp -> CommandBuilder(seqNum, COMMAND_SELECT_APP)
            .data(
                data                = byteArrayOf(command.appId.toByte())
            )
            .build()

        else -> throw IllegalArgumentException("Unsupported command ${command::class.java.simpleName}")
    }
}

/**
 * Layout is [mode flag, 1, length, data...]. For example, a 16-byte key gives a 19-byte array
 * starting 0, 1, 16. The length is stored as one byte.
 */
private fun packStartPairing(isVerifyKey: Boolean, data: ByteArray): ByteArray {
    val result = ByteArray(data.size + 3)
    result[0] = if (isVerifyKey) 1 else 0
    result[1] = 1
    result[2] = data.size.toByte()
    data.copyInto(result, 3)
    return result
}

/**
 * Layout is [status, 3, kcv0, kcv1, kcv2], always 5 bytes. A KCV of any other size throws before
 * anything is built.
 */
private fun buildFinalizeBonding(kcv: ByteArray, isConfirmed: Boolean): ByteArray {
    if (kcv.size != 3) throw IllegalArgumentException("KCV must be exact 3 bytes length")
    val result = ByteArray(kcv.size + 2)
    result[0] = (if (isConfirmed) STATUS_OK else STATUS_CHECK_VALUE_REJECTED).toByte()
    result[1] = kcv.size.toByte()
    kcv.copyInto(result, 2)
    return result
}

/**
 * Requests seven values by listing one byte per tag, each tag number ORed with TAG_GROUP_PRIVATE.
 * For example, 192 or 0x03 gives 0xC3 for the serial number. toDeviceInfo parses the reply.
 */
private fun buildGetDeviceInfo(
    builder: CommandBuilder
): CommandBuilder {
    val data = byteArrayOf(
        (TAG_GROUP_PRIVATE or INFO_TAG_DEVICE_SERIAL_NR).toByte(),
        (TAG_GROUP_PRIVATE or INFO_TAG_HARDWARE_MODEL).toByte(),
        (TAG_GROUP_PRIVATE or INFO_TAG_HW_CAPABILITIES).toByte(),
        (TAG_GROUP_PRIVATE or INFO_TAG_SW_VERSION).toByte(),
        (TAG_GROUP_PRIVATE or INFO_TAG_FW_VERSION).toByte(),
        (TAG_GROUP_PRIVATE or INFO_TAG_BT_VERSION).toByte(),
        (TAG_GROUP_PRIVATE or INFO_TAG_BATTERY_STAT).toByte()
    )

    return builder.data(data)
}

internal const val INFO_TAG_SW_VERSION      = 0x01L
internal const val INFO_TAG_DEVICE_SERIAL_NR= 0x03L
internal const val INFO_TAG_HARDWARE_MODEL  = 0x02L
internal const val INFO_TAG_BATTERY_STAT    = 0x07L
internal const val INFO_TAG_BT_VERSION      = 0x0AL
internal const val INFO_TAG_FW_VERSION      = 0x09L
internal const val INFO_TAG_HW_CAPABILITIES = 0x0CL
internal const val INFO_TAG_PAYMENT_METHOD  = 0x0FL

/**
 * Reads every tag of the reply in order, so a repeated tag overwrites the earlier one. Tags of an
 * unexpected size are skipped and leave their defaults: null, Unknown battery or 0.
 */
internal fun CroneCommand.toDeviceInfo(): DatecsDeviceInfo {
    var serialNumber: String? = null
    var batteryState: ReaderBatteryState = ReaderBatteryState.Unknown.INSTANCE
    var capabilities: ReaderCapabilities? = null
    var firmwareVersion: Long = 0L
    var firmwareVersionText: String? = null
    var bootloaderVersion: String? = null
    var bluetoothVersion: String? = null

    val reader = tlvReader()
    var tag = reader.next()
    while (tag != null) {
        when (tag.tag) {
            INFO_TAG_SW_VERSION -> {
                if (tag.size == 4) {
                    firmwareVersionText = "${tag[0].toInt() and 0xff}.${tag[1].toInt() and 0xff}." +
                        "${tag[2].toInt() and 0xff}.${tag[3].toInt() and 0xff}"
                    firmwareVersion = ((tag[0].toLong() and 0xffL) shl 24) or
                        ((tag[1].toLong() and 0xffL) shl 16) or
                        ((tag[2].toLong() and 0xffL) shl 8) or
                        (tag[3].toLong() and 0xffL)
                }
            }

            INFO_TAG_BT_VERSION -> {
                if (tag.size == 4) {
                    // the leading byte is left out when it is zero
                    bluetoothVersion = (if (tag[0] != 0.toByte()) (tag[0].toInt() and 0xff).toString() else "") +
                        "${tag[1].toInt() and 0xff}.${tag[2].toInt() and 0xff}${tag[3].toInt() and 0xff}"
                }
            }

            // The tag named firmware version fills bootloaderVersion, dotted like the software
            // version.
            INFO_TAG_FW_VERSION -> {
                if (tag.size == 4) {
                    bootloaderVersion = "${tag[0].toInt() and 0xff}.${tag[1].toInt() and 0xff}." +
                        "${tag[2].toInt() and 0xff}.${tag[3].toInt() and 0xff}"
                }
            }

            // Four bytes are read as an unsigned big-endian number and left-padded to 10 digits.
            // For example, 00 00 30 39 gives 12345, which becomes "0000012345".
            INFO_TAG_DEVICE_SERIAL_NR -> {
                if (tag.size == 4) {
                    serialNumber = (((tag[0].toLong() and 0xffL) shl 24) or
                        ((tag[1].toLong() and 0xffL) shl 16) or
                        ((tag[2].toLong() and 0xffL) shl 8) or
                        (tag[3].toLong() and 0xffL)).toString().padStart(10, '0')
                }
            }

            INFO_TAG_BATTERY_STAT -> {
                // A nonzero second byte is the boolean argument. The first byte goes in unmasked,
                // so values above 127 arrive negative.
                if (tag.size > 1) batteryState = ReaderBatteryState.Companion.INSTANCE.create(tag[1] != 0.toByte(), tag[0].toInt())
            }

            INFO_TAG_HW_CAPABILITIES -> {
                // Only the second byte is inspected. A value of 17 sets both magstripe (16) and
                // contactless (1), while the last two arguments are fixed at true and false.
                if (tag.size > 1) capabilities =
                    ReaderCapabilities(
                        (tag[1].toInt() and SUPPORTS_MAGSTRIPE) != 0,
                        (tag[1].toInt() and SUPPORTS_CONTACTLESS) != 0,
                        true,
                        false
                    )
            }
        }
        tag = reader.next()
    }

    // Software info exists only when both the software-version and firmware-version tags were
    // read. The Bluetooth version may still be null.
    val version: ReaderSoftwareInfo? =
        if (firmwareVersionText == null || bootloaderVersion == null) null
        else ReaderSoftwareInfo(
            firmwareVersion,
            firmwareVersionText,
            bootloaderVersion,
            bluetoothVersion
        )

    return DatecsDeviceInfo(serialNumber, capabilities, version, batteryState)
}

/**
 * Payload layout is [persistent flag, alignment, font size, 0, start row, codepage, text
 * bytes...], so it is always 6 bytes longer than the encoded text.
 */
internal fun buildDisplayTextPayload(
    text                : String,
    isPersistent        : Boolean           = true,
    alignment           : Byte              = TEXT_ALIGNMENT_LEFT,
    fontSize            : Byte              = TEXT_SIZE_SMALL
): ByteArray {
    val fontHeight = when (fontSize) {
        TEXT_SIZE_SMALL -> SMALL_FONT_HEIGHT
        TEXT_SIZE_LARGE -> LARGE_FONT_HEIGHT
        else            -> throw AssertionError("Unknown text size")
    }

    // Text of up to 20 characters, or text without any space, is sent unwrapped. Line breaks
    // already present still count as lines below.
    val text = if(text.length > MAX_CHARS_IN_LINE && text.contains(" "))prepareText(text) else text

    // String.toByteArray with a charset replaces unmappable characters with the charset's
    // replacement byte instead of failing.
    val textData = text.toByteArray(Charset.forName("Windows-1252"))
    // The text block is centered vertically. Two small lines give (32 - 8 * 2) / 2 = 8, and one
    // large line gives (32 - 16) / 2 = 8.
    val startY = (SCREEN_HEIGHT - fontHeight * (text.count { it == '\n' } + 1)) / 2
    val payload = ByteArray(textData.size + 6)

    payload[0] = if (isPersistent) 1 else 0
    payload[1] = alignment
    payload[2] = fontSize
    payload[3] = 0
    payload[4] = startY.toByte()
    payload[5] = TEXT_CODEPAGE_LATIN1

    textData.copyInto(payload, 6)

    return payload
}

// replaces the last space at or before every MAX_CHARS_IN_LINE-th position with a line break
internal fun prepareText(text: String): String {
    var index = MAX_CHARS_IN_LINE
    var result = text
    var lineStart = 0
    while (index < text.length){
        // Spaces at or before the current limit are searched first, walking back to the start of
        // the current line; without one there, the next space after the limit is used. Replacing one
        // character with one keeps the length, so indices into text stay valid for result. For a
        // 30-character text with spaces at 9 and 19, index 20 walks back to 19, that space becomes
        // a line break, and the next limit is 39, past the end.
        var space = index
        while (space > lineStart && result[space] != ' ') space--
        if (result[space] != ' ') space = result.indexOf(' ', index)
        // No space at or after the limit means the remainder stays on one line, even if it is
        // longer than the limit.
        if (space < 0) break
        result = result.replaceRange(space ,space + 1, "\n")
        // lineStart keeps the next backward walk from crossing the break just inserted.
        lineStart = space + 1
        index = space + MAX_CHARS_IN_LINE
    }
    return result
}

/**
 * With a checksum, the built bytes are wrapped as they are. Otherwise, the first two bytes are
 * read big-endian as the command code, so 0x04 0x01 gives 1025 (COMMAND_INIT_TX). The whole array
 * then goes to CommandBuilder.data with 5 as the second argument.
 */
internal fun ParametrisedCommand.Builder.toCroneCommand(seqNum: Short): CroneCommand {
    return if (hasChecksum)
        CroneCommand.wrap(build())
    else {
        val data = build()
        val commandCode = ((data[0].toInt() and 0xff) shl 8) or (data[1].toInt() and 0xff)
        CommandBuilder(seqNum, commandCode)
            .data(data, 5)
            .build()
    }
}

/**
 * The first payment-method tag with a one-byte value decides the result, and an unknown value
 * throws IllegalArgumentException. Tags of another size are ignored. With no match, fallback is
 * returned if given, otherwise AssertionError is thrown.
 */
internal fun CroneCommand.toPaymentMethod(fallback: PaymentMethod? = null): PaymentMethod {
    val reader = tlvReader()
    var tag = reader.next()
    while (tag != null) {
        if (tag.tag == INFO_TAG_PAYMENT_METHOD && tag.size == 1) {
            val tagValue = tag[0]
            return when (tagValue.toInt()) {
                PAYMENT_METHOD_CHIP -> PaymentMethod.Chip
                PAYMENT_METHOD_CONTACTLESS -> PaymentMethod.Contactless
                PAYMENT_METHOD_MAGSTRIPE -> PaymentMethod.Swipe
                else -> throw IllegalArgumentException("Unknown payment method tag 0x${tagValue.toInt()}")
            }
        }
        tag = reader.next()
    }

    if (fallback != null) return fallback
    throw AssertionError("No payment method in command $this")
}

/**
 * 192 is 0xC0. ORing it with the small INFO_TAG values sets the two top bits of the requested tag
 * byte.
 */
const val TAG_GROUP_PRIVATE = 192L

/**
 * Returns -1 when tag 0x02 is missing or its value is not exactly 6 bytes, so 0 remains a valid
 * amount. For example, the value 00 00 00 00 12 34 gives 12, then 12 * 100 + 34 = 1234.
 */
internal fun CroneCommand.toGratuityAmount(): Long {
    val reader = tlvReader()
    val tag = kotlin.sequences.generateSequence { reader.next() }
        .firstOrNull {
            it.tag == 0x02L
        }

    if (tag == null) return -1L
    // each byte holds two BCD digits
    if (tag.size == 6) return tag.fold(0L) { acc, byte ->
        val bcd  = byte.toLong() and 0xffL
        val high = bcd / 16 * 10
        val low  = bcd % 16
        acc * 100 + high + low
    }
    return -1L
}

/**
 * Each byte of the data becomes one character.
 */
internal fun CroneCommand.toBarcode(): String =
    asSequence()
        .toList()
        .joinToString(separator = "") { it.toInt().toChar().toString() }

/**
 * Walks tag 0x6F, then each 0xA5 entry inside it, then that entry's fields. An entry becomes an
 * app only if a name is found. The 9F12 name decoded with the charset ISO8859-n is preferred,
 * where n is the first byte of 9F11 (for example, 1 gives ISO8859-1). Otherwise the 50 name is
 * decoded as ASCII, and entries with neither are dropped.
 */
internal fun CroneCommand.toExtAppsList(): List<CardPaymentApp> {
    // Counter values are handed out only to entries that produced a name, so the apps are numbered
    // 0, 1, 2 in the order they were read, before sorting.
    var seqCounter = 0

    return tlvReader()
        .generateSequence { reader -> reader.next() }
        .filter { tag -> tag.fullTag == 0x6fL }
        .flatMap { tlvTag ->
            tlvTag.read().generateSequence { reader -> reader.next() }
                .filter { tag -> tag.fullTag == 0xa5L }
                .mapNotNull {
                    // Int.MAX_VALUE sorts entries without a 0x87 priority tag last. Only the low
                    // four bits of that tag count, and sortedBy keeps the read order among equal
                    // priorities.
                    var seqPriority = Int.MAX_VALUE
                    var seqAppId: TlvTag? = null
                    var seqAppName: TlvTag? = null
                    var aidAppName: TlvTag? = null

                    it.read().generateSequence { reader -> reader.next() }
                        .forEach { tag ->
                            when (tag.fullTag) {
                                0x50L -> aidAppName = tag
                                0x9f12L -> seqAppName = tag
                                0x9f11L -> seqAppId = tag
                                0x87L -> seqPriority = tag[0].toInt() and 0x0f
                            }
                        }

                    (seqAppId
                        ?.let { it -> seqAppName?.valueAsString(Charset.forName("ISO8859-${it[0]}")) } ?:
                    aidAppName?.valueAsString(Charset.forName("ASCII")))
                        ?.let { name -> DatecsCardPaymentApp(seqCounter++, name, seqPriority) }
                }
        }
        .sortedBy { it.priority }
        .toList()
}

/**
 * The first 0x14 tag decides the result: 0, 1 and 2 map to first attempt, retry and last attempt.
 * Any other value, or no such tag, gives None.
 */
internal fun CroneCommand.toPinAttemptInfo(): PinAttemptInfo {
    val reader = tlvReader()
    return kotlin.sequences.generateSequence { reader.next() }
        .filter { it.tag == 0x14L }
        .map { tag -> when(tag[0].toInt()) {
            0x00 -> PinAttemptInfo.FirstAttempt
            0x01 -> PinAttemptInfo.Retry
            0x02 -> PinAttemptInfo.LastAttempt
            else -> PinAttemptInfo.None
            }
        }
        .firstOrNull() ?: PinAttemptInfo.None
}

// sequence of the values returned by nextFunction for this receiver, ending at the first null
internal fun <R, T : Any> R.generateSequence(nextFunction: (R) -> T?): Sequence<T> =
    kotlin.sequences.generateSequence { nextFunction(this) }
