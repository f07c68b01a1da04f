/*
 * Writes and reads a NamedCommand as a binary record: a two-byte command count, each
 * ParametrisedCommand in its own serialized form, then the context string. serialize and
 * deserialize must keep the same field order, since the stream carries no other framing.
 */
package com.zalsavel.payments.android.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

internal class NamedCommandImpl(
    override val commands: List<ParametrisedCommand>,
    override val context: String?
) : NamedCommand {
    @Throws(IOException::class)
    override fun serialize(stream: DataOutputStream) {
        stream.writeShort(commands.size)
        for (cmd in commands) {
            cmd.serialize(stream)
        }
        // A length byte of 0xff marks a null context, so deserialize can tell it apart from an
        // empty context, which is written as length 0 with no bytes.
        if (context == null) {
            stream.writeByte(0xff)
        } else {
            val ctx = context.toByteArray(Charsets.UTF_8)
            stream.writeByte(ctx.size)
            stream.write(ctx)
        }
    }

    companion object {
        @Throws(IOException::class)
        fun deserialize(stream: DataInputStream): NamedCommandImpl {
            val commands = mutableListOf<ParametrisedCommand>()
            var commandCount = stream.readUnsignedShort()
            while (--commandCount >= 0) commands.add(ParametrisedCommand.Companion.deserialize(stream))
            val contextLength = stream.readUnsignedByte()
            val context = if (contextLength == 0xff) null else {
                val contextBytes = ByteArray(contextLength)
                stream.readFully(contextBytes)
                String(contextBytes, Charsets.UTF_8)
            }
            return NamedCommandImpl(commands, context)
        }
    }
}
