/*
 * Builds an UpdatePayload from a JSON object. EMV_PROTOCOL_STATE is required. EMV_COMMANDS, a
 * string array, and EMV_COMMAND, a single string, are both optional and are merged into one
 * command list. CONVERSATION_CONTEXT is also optional. Any JSONException is rethrown as
 * IOException, so callers such as FetchCallback need to catch only one exception type.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.update

import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.network.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

internal class UpdatePayloadParser : Response.Parser<UpdatePayload> {
    override fun parse(json: JSONObject): UpdatePayload {
        return try {
            // A key that is present but set to JSON null is rejected the same way as an absent
            // key.
            if (!json.has("EMV_PROTOCOL_STATE") || json.isNull("EMV_PROTOCOL_STATE")) {
                throw IOException("EMV_PROTOCOL_STATE field is missed or null")
            }
            val state = json.getString("EMV_PROTOCOL_STATE")
            val list: MutableList<ParametrisedCommand> = ArrayList()
            if (json.has("EMV_COMMANDS") && !json.isNull("EMV_COMMANDS")) {
                val commandsJsonArray = json.getJSONArray("EMV_COMMANDS")
                val commands = (0 until commandsJsonArray.length()).map {
                    commandsJsonArray.getString(it)
                }
                // Array commands keep their array order. The single EMV_COMMAND is appended after
                // them, so two array entries plus one single give three commands, with the single
                // one last.
                list.addAll(commands.map { command ->
                    ParametrisedCommand.parse(command)
                })
            }
            if (json.has("EMV_COMMAND") && !json.isNull("EMV_COMMAND")) {
                list.add(ParametrisedCommand.parse(json.getString("EMV_COMMAND")))
            }
            // Context stays null when the key is absent or JSON null.
            val context =
                if (json.has("CONVERSATION_CONTEXT") && !json.isNull("CONVERSATION_CONTEXT")) json.getString(
                    "CONVERSATION_CONTEXT"
                ) else null
            UpdatePayload(list, state, context)
        } catch (e: JSONException) {
            throw IOException("Syntax error", e)
        }
    }
}
