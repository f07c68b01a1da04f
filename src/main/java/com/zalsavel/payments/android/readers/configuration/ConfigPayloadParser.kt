/*
 * Turns a configuration JSON object into a ConfigPayload; EMV_PROTOCOL_STATE is required and every
 * other field is optional. Flat commands are gathered from EMV_COMMANDS strings and a single
 * EMV_COMMAND, and named blocks come from NAMED_COMMAND_BLOCKS objects. The update and PIN-bypass
 * flags are mapped onto enums. Any JSONException raised while reading is rethrown as IOException
 * with the original as its cause, so callers only handle IOException.
 */
package com.zalsavel.payments.android.readers.configuration

import com.zalsavel.payments.android.readers.core.NamedCommand
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.configuration.PinByPassSupported
import com.zalsavel.payments.android.readers.core.configuration.ReaderSoftwareUpdate
import com.zalsavel.payments.android.readers.core.network.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.LinkedHashMap

internal class ConfigPayloadParser : Response.Parser<ConfigPayload> {
    override fun parse(json: JSONObject): ConfigPayload = try {
        // A missing key and an explicit JSON null are both rejected, since the state is the one
        // mandatory field.
        val state = if (json.has("EMV_PROTOCOL_STATE") && !json.isNull("EMV_PROTOCOL_STATE")) {
            json.getString("EMV_PROTOCOL_STATE")
        } else {
            throw IOException("EMV_PROTOCOL_STATE field is missed or null")
        }
        val commands = ArrayList<ParametrisedCommand>()
        val namedCommands = LinkedHashMap<String, NamedCommand>()

        // An absent key means up to date, and any value other than the two known strings maps to
        // Unknown rather than failing.
        val readerSoftwareUpdate = when (json.optString("READER_SOFTWARE_UPDATE", null)) {
            null -> ReaderSoftwareUpdate.UpToDate
            "NECESSARY" -> ReaderSoftwareUpdate.Necessary
            "AVAILABLE" -> ReaderSoftwareUpdate.Available
            else -> ReaderSoftwareUpdate.Unknown
        }
        // Only presence is checked here, so a value getBoolean cannot read makes the whole parse
        // fail with IOException.
        val pinByPass = if (json.has("SUPPORTS_PIN_BYPASS")) {
            when (json.getBoolean("SUPPORTS_PIN_BYPASS")) {
                true -> PinByPassSupported.Supported
                false -> PinByPassSupported.NotSupported
            }
        } else {
            PinByPassSupported.Unknown
        }
        val configContext = if (json.has("CONVERSATION_CONTEXT") && !json.isNull("CONVERSATION_CONTEXT")) {
            json.getString("CONVERSATION_CONTEXT")
        } else {
            null
        }
        if (json.has("EMV_COMMANDS") && !json.isNull("EMV_COMMANDS")) {
            val emvCommands = json.getJSONArray("EMV_COMMANDS")
            // Entries here are strings; for example, EMV_COMMANDS ["a","b"] plus EMV_COMMAND "c"
            // yields commands a, b, c in that order.
            val parsedCommands = (0 until emvCommands.length()).map { emvCommands.getString(it) }.map { ParametrisedCommand.parse(it) }
            commands.addAll(parsedCommands)
        }
        if (json.has("EMV_COMMAND") && !json.isNull("EMV_COMMAND")) {
            val emvCommand = json.getString("EMV_COMMAND")
            commands.add(ParametrisedCommand.parse(emvCommand))
        }
        if (json.has("NAMED_COMMAND_BLOCKS") && !json.isNull("NAMED_COMMAND_BLOCKS")) {
            val namedCommandBlocks = json.getJSONObject("NAMED_COMMAND_BLOCKS")
            // A block without COMMANDS aborts the whole parse. Block entries are JSON objects,
            // unlike the top-level command strings, and the LinkedHashMap keeps blocks in key
            // iteration order.
            namedCommandBlocks.keys()
                .asSequence()
                .map { it to namedCommandBlocks.getJSONObject(it) }
                .map { (name, block) ->
                    if (!block.has("COMMANDS") || block.isNull("COMMANDS")) {
                        throw IOException("Commands are missed in named command $name block")
                    }
                    val blockCommands = ArrayList<ParametrisedCommand>()
                    val emvCommands = block.getJSONArray("COMMANDS")
                    blockCommands.addAll(
                        (0 until emvCommands.length())
                            .map { emvCommands.getJSONObject(it) }
                            .map { ParametrisedCommand.parse(it) }
                    )
                    // The block's own CONVERSATION_CONTEXT is optional and is read separately from
                    // the top-level one.
                    name to NamedCommand.create(blockCommands, block.optString("CONVERSATION_CONTEXT", null))
                }
                .forEach {
                    namedCommands[it.first] = it.second
                }
        }
        ConfigPayload(commands, namedCommands, state, configContext, readerSoftwareUpdate, pinByPass)
    } catch (e: JSONException) {
        throw IOException("Syntax error", e)
    }
}
