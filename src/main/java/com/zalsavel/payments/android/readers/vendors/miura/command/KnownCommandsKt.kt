/*
 * Translates reader commands into Miura request containers and parses Miura TLV replies into
 * device info and capabilities. toMiuraContainer maps each supported command to a class and
 * instruction byte pair, with parameters and, for display text, formatted CP1252 bytes, and packs
 * the result. Backend batch commands are instead repacked from bytes already built. toDeviceInfo
 * and toHardwareCapabilities both require root tag 0x01 and read nested entries whose 0x0D child
 * is a name and 0x7F child a value. prepareTextForDisplay wraps and centres text for a
 * 20-character display.
 */
package com.zalsavel.payments.android.readers.vendors.miura.command

import com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjector
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurator
import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.ReaderCapabilities
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo
import com.zalsavel.payments.android.readers.manager.ManagerReaderCommand
import java.io.IOException
import java.nio.charset.Charset

private const val COMMAND_CLASS_DEVICE = 0xD0
private const val COMMAND_CLASS_DISPLAY = 0xD2
private const val COMMAND_CLASS_P2P = 0xEE

private const val COMMAND_SOFT_RESET = 0x00
private const val COMMAND_DISPLAY_TEXT = 0x01
private const val COMMAND_GET_INFO = 0x02
private const val COMMAND_GET_CARD_STATUS = 0x60
private const val COMMAND_ABORT_TRANSACTION = 0xFF
private const val COMMAND_BATTERY_INFO = 0x62
private const val COMMAND_GET_KEY_STATUS = 0xE0

/**
 * Max number of characters shown on a single display line.
 */
private const val MAX_CHARS_IN_LINE = 20

internal val CHARSET = Charset.forName("US-ASCII")
/**
 * Used only for the bytes of display text; TLV strings are decoded with CHARSET.
 */
private val MESSAGE_CHARSET = Charset.forName("CP1252")

/**
 * A reader supports a feature when a 0x0D entry with this exact name is present.
 */
private const val INFO_KEY_CONTACTLES = "Contactless"
private const val INFO_KEY_MAGSTRIPE = "Mag"
/**
 * A version entry is classified by its name's suffix as application, firmware or test firmware.
 */
private const val INFO_KEY_SUFFIX_APP = "-MPI"
private const val INFO_KEY_SUFFIX_FW = "-OS"
private const val INFO_KEY_SUFFIX_TEST_FW = "-TESTOS"

/**
 * Any command type not listed here throws IllegalArgumentException, so callers may pass only these
 * types.
 */
internal fun ReaderCommand.toMiuraContainer(): RequestContainer = when (this) {
    is MiuraReader.Command.GetHardwareInfo -> Command.create(COMMAND_CLASS_DEVICE, COMMAND_GET_INFO).packToContainer()
    is ManagerReaderCommand.GetInfo -> Command.create(COMMAND_CLASS_DEVICE, COMMAND_SOFT_RESET).packToContainer()
    is MiuraKeyInjector.Command.FetchKeyState -> Command.create(COMMAND_CLASS_P2P, COMMAND_GET_KEY_STATUS).packToContainer()
    is ReaderConfigurator.Command.BatchCommand -> RequestContainer.repackFromBackendCommand(
        command.build()
    )
    is MiuraReader.Command.GetBatteryInfo -> Command.create(COMMAND_CLASS_DEVICE, COMMAND_BATTERY_INFO).packToContainer()
    is MiuraReader.Command.GetCardStatus -> Command.create(
        COMMAND_CLASS_DEVICE,
        COMMAND_GET_CARD_STATUS,
        0x09,
        0x00
    ).packToContainer()
    is MiuraReader.Command.DisplayText -> Command.create(
        COMMAND_CLASS_DISPLAY,
        COMMAND_DISPLAY_TEXT,
        0x01,
        0x00,
        prepareTextForDisplay(message).toByteArray(MESSAGE_CHARSET)
    ).packToContainer()
    is MiuraReader.Command.AbortTransaction -> Command.create(
        COMMAND_CLASS_DEVICE,
        COMMAND_ABORT_TRANSACTION
    ).packToContainer()
    else -> throw IllegalArgumentException(
        "Unsupported command ${javaClass.simpleName}"
    )
}

internal fun TlvTag.toDeviceInfo(): DeviceInfo {
    // Any other root tag throws AssertionError, which is an Error rather than an Exception.
    if (tag != 0x01L) throw AssertionError("Invalid root tag")

    var appVersionValue: String? = null
    var fwVersion: String? = null
    var deviceIdentifier: String? = null

    val reader = read()
    // Only 0x1E (device identifier) and 0x0F (name/version pair) children are used, and other tags
    // are ignored. A later entry with the same tag overwrites an earlier result.
    generateSequence { reader.next() }
        .forEach { tlv ->
            when (tlv.tag) {
                0x1EL -> deviceIdentifier = tlv.valueAsString(CHARSET)
                0x0FL -> {
                    var appVersionName: String? = null
                    var appVersionCode: String? = null

                    val entries = tlv.read()
                    // Stop reading as soon as both values are known
                    generateSequence {
                        // Returning null ends the sequence, so later children are skipped. If a
                        // name or code never appears, it stays null.
                        if (appVersionName != null && appVersionCode != null) null else entries.next()
                    }
                        .forEach {
                            when (it.tag) {
                                0x0DL -> appVersionName = it.valueAsString(CHARSET)
                                0x7FL -> appVersionCode = it.valueAsString(CHARSET)
                            }
                        }

                    when {
                        // Only the name suffix decides where the code goes. '-MPI' sets the app
                        // version, and '-OS' or '-TESTOS' sets the firmware version. A name
                        // matching none of these is dropped, and so is a null name.
                        appVersionName?.endsWith(INFO_KEY_SUFFIX_APP) == true -> appVersionValue =
                                appVersionCode
                        appVersionName?.endsWith(INFO_KEY_SUFFIX_FW) == true -> fwVersion =
                                appVersionCode
                        appVersionName?.endsWith(INFO_KEY_SUFFIX_TEST_FW) == true -> fwVersion =
                                appVersionCode
                    }
                }
            }
        }

    val appVersionTmp = appVersionValue
    val fwVersionTmp = fwVersion
    return DeviceInfo(
            deviceIdentifier,
            if (appVersionTmp == null || fwVersionTmp == null) {
                null
            } else {
                // Digits are concatenated into a number, letters are skipped, and each '-'
                // multiplies by ten, which inserts a zero digit. For example, "1-41" becomes 1,
                // then 10, then 104, then 1041. Any other character, such as '.', throws
                // IOException.
                var versionCode = 0L
                appVersionTmp.forEach {
                    when (it.toInt()) {
                        0x2D -> versionCode *= 10L // '-'
                        in 0x61..0x7A -> { // 'a'..'z'
                            // Do nothing
                        }
                        in 0x41..0x5A -> { // 'A'..'Z'
                            // Do nothing
                        }
                        in 0x30..0x39 -> { // '0' - '9'
                            versionCode *= 10
                            versionCode += it.toInt() - 0x30
                        }
                        else -> throw IOException("Invalid app version value: $appVersionTmp")
                    }
                }

                ReaderSoftwareInfo(
                    versionCode,
                    appVersionTmp,
                    fwVersionTmp
                )
            }
    )
}

internal fun TlvTag.toHardwareCapabilities(): ReaderCapabilities {
    if (tag != 0x01L) throw AssertionError("Invalid root tag")

    val reader = read()
    // Builds a name-to-value map from the 0x0D children. Entries without a name are dropped. For
    // duplicate names, toMap keeps the last value, and a null value still counts as a present key.
    val pairs = generateSequence { reader.next() }
        .mapNotNull { tlv ->
            if (tlv.tag != 0x0DL) return@mapNotNull null

            var name: String? = null
            var value: String? = null

            val entries = tlv.read()
            // Stop reading as soon as both values are known
            generateSequence {
                if (name != null && value != null) null else entries.next()
            }
                .forEach {
                    when (it.tag) {
                        0x0DL -> name = it.valueAsString(CHARSET)
                        0x7FL -> value = it.valueAsString(CHARSET)
                    }
                }

            name?.let { Pair(it, value) }
        }
        .toMap()

    // Only the presence of the names "Mag" and "Contactless" matters, and their values are
    // ignored. The last two flags are always false.
    return ReaderCapabilities(
        pairs.containsKey(INFO_KEY_MAGSTRIPE),
        pairs.containsKey(INFO_KEY_CONTACTLES),
        false,
        false
    )
}

/**
 * Each newline-separated line is wrapped at the last space within 20 characters, or cut at 20 if
 * there is none. Every output line is left-padded by half its free space, rounded up, and ends
 * with '\n'. For example, "PIN OK" (6 chars) gets ceil(14/2)=7 leading spaces.
 */
internal fun prepareTextForDisplay(message: String): String {
    val lines = message.split('\n')
    val stringBuilder = StringBuilder()
    var lineCount = 0
    lines.forEach { line ->
        var lineStart = 0
        // Loops while the rest of the line from lineStart is longer than 20 characters.
        while (lineStart + MAX_CHARS_IN_LINE < line.length) {
            // Try to find space in the line
            var pos = lineStart + MAX_CHARS_IN_LINE
            // line[lineStart + 20] is in range because the loop runs only while
            // lineStart + 20 < line.length.
            while (pos > lineStart && line[pos] != ' ') {
                pos--
            }
            // If none was found, break at the line limit
            if (pos == lineStart) {
                pos = lineStart + MAX_CHARS_IN_LINE
            }
            // The chunk length is pos - lineStart, which is at most 20. For example, a
            // 15-character chunk gets ceil(5/2)=3 spaces.
            for (idx in 0 until Math.ceil((MAX_CHARS_IN_LINE - pos + lineStart) / 2.0).toInt()) {
                stringBuilder.append(' ')
            }
            stringBuilder.append(line, lineStart, pos)
            stringBuilder.append('\n')
            lineCount++
            lineStart = pos
            // Skips the spaces at the break so that the next output line does not start with them.
            while (lineStart < line.length && line[lineStart] == ' ') lineStart++
        }
        // The tail left after wrapping is at most 20 characters, so the same centring rule
        // applies.
        for (m in 0 until Math.ceil((MAX_CHARS_IN_LINE - line.length + lineStart) / 2.0).toInt()) {
            stringBuilder.append(' ')
        }
        stringBuilder.append(line, lineStart, line.length).append('\n')
        lineCount++
    }
    // Center the text vertically
    for (k in 0 until (3 - lineCount) / 2) {
        // Vertical centring assumes three display lines. One line gets one leading blank line,
        // since (3-1)/2=1, and two or more lines get none.
        stringBuilder.insert(0, '\n')
    }
    return stringBuilder.toString()
}

internal fun ParametrisedCommand.Builder.toRequestContainer(): RequestContainer {
    val data = build()

    // repackFromBackendCommand drops the last byte as the checksum. When the builder made no
    // checksum, a zero byte is appended so that the payload's real last byte is kept.
    val frame = if (hasChecksum) {
        data
    } else {
        ByteArray(data.size + 1).also {
            System.arraycopy(data, 0, it, 0, data.size)
        }
    }
    
    return RequestContainer.repackFromBackendCommand(frame)
}
