/*
 * Builds an InjectCommandsPayload from a JSON response. Commands come from the EMV_COMMANDS array,
 * or from the single EMV_COMMAND string only when that array is absent. The protocol state is
 * required and the conversation context is optional.
 */
package com.zalsavel.payments.android.readers.vendors.miura.keyinject

import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.network.Response
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class InjectCommandsPayloadParser : Response.Parser<InjectCommandsPayload> {

    override fun parse(json: JSONObject): InjectCommandsPayload {
        try {
            var parametrisedCommands: List<ParametrisedCommand>? = null
            // Each array entry is parsed in order, and requireNoNulls throws
            // IllegalArgumentException if any entry parses to null; the catch below does not
            // convert that exception.
            NetworkKt.getArrayOrNull(json, "EMV_COMMANDS")?.let { array ->
                parametrisedCommands = (0 until array.length())
                    .map { array.getString(it) }
                    .map { ParametrisedCommand.parse(it) }
                    .requireNoNulls()
            } ?: run {
                // If neither field yields a command, parametrisedCommands stays null in the
                // payload.
                NetworkKt.getStringOrNull(json, "EMV_COMMAND")?.let {
                    ParametrisedCommand.parse(it)
                }?.let {
                    parametrisedCommands = listOf(it)
                }
            }

            // A missing state fails the whole parse even when commands were found.
            val protocolState = NetworkKt.getStringOrNull(json, "EMV_PROTOCOL_STATE")
                ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null")

            val conversationContext = NetworkKt.getStringOrNull(json, "CONVERSATION_CONTEXT")

            return InjectCommandsPayload(
                protocolState,
                parametrisedCommands,
                conversationContext
            )
        } catch (e: JSONException) {
            // JSONException is rethrown as IOException so callers handle only one failure type.
            throw IOException("Syntax error", e)
        }
    }
}
