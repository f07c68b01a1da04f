/*
 * Represents a reader command as an ordered list of blocks, each either fixed bytes or a named
 * parameter slot of fixed byte width. parse builds the list from JSON hex text with [name]
 * placeholders or from plain hex, and deserialize rebuilds it from what serialize writes. builder
 * returns a BuilderImpl that collects parameter values and fills the slots in block order. The
 * total length is computed once at construction, so every build returns an array of that size.
 */
package com.zalsavel.payments.android.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.json.JSONObject

internal class ParametrisedCommandImpl private constructor(
    private val blocks: List<Block>,
    override val hasChecksum: Boolean
) : ParametrisedCommand {
    private interface Block

    private class BytesBlock(val bytes: ByteArray) : Block
    private class ParamBlock(val name: String, val length: Int) : Block

    /**
     * Total output size in bytes; for the blocks 02 10, a 3-byte slot and 03 it is 2 + 3 + 1 = 6.
     */
    private val length = blocks.fold(0) { acc, it ->
        acc + when (it) {
            is BytesBlock -> it.bytes.size
            is ParamBlock -> it.length
            else -> throw AssertionError("Unsupported command block ${it::class.java.simpleName}")
        }
    }

    @Throws(IOException::class)
    override fun serialize(stream: DataOutputStream) {
        // Layout: checksum flag, one-byte block count, then per block a tag followed by either a
        // two-byte size and the raw bytes or a modified-UTF-8 name and a four-byte width.
        stream.writeBoolean(hasChecksum)
        stream.writeByte(blocks.size)
        for (item in blocks) {
            when (item) {
                is BytesBlock -> {
                    stream.writeByte(COMMAND_BLOCK_TAG_HEX)
                    stream.writeShort(item.bytes.size)
                    stream.write(item.bytes)
                }

                is ParamBlock -> {
                    stream.writeByte(COMMAND_BLOCK_TAG_PARAMETER)
                    stream.writeUTF(item.name)
                    stream.writeInt(item.length)
                }

                else -> throw AssertionError("Unsupported command block ${item::class.java.simpleName}")
            }
        }
    }

    override fun builder(): ParametrisedCommand.Builder = BuilderImpl(hasChecksum)

    /**
     * Inner class so build can read the outer blocks and length; each builder keeps its own
     * values, and build writes no checksum bytes itself.
     */
    private inner class BuilderImpl(override val hasChecksum: Boolean) : ParametrisedCommand.Builder {
        // Keyed by parameter name: assigning a name again replaces the earlier value, and one
        // value fills every slot that has that name.
        private val params = mutableMapOf<String, Any>()

        override fun param(name: String, value: Byte) = put(name, value)
        override fun param(name: String, value: Int) = put(name, value)
        override fun param(name: String, value: Long) = put(name, value)
        override fun param(name: String, value: NumericSequence) = put(name, value)

        private fun put(name: String, value: Byte): ParametrisedCommand.Builder {
            params[name] = value
            return this
        }

        private fun put(name: String, value: Int): ParametrisedCommand.Builder {
            params[name] = value
            return this
        }

        private fun put(name: String, value: Long): ParametrisedCommand.Builder {
            params[name] = value
            return this
        }

        private fun put(name: String, value: NumericSequence): ParametrisedCommand.Builder {
            params[name] = value
            return this
        }

        override fun build(): ByteArray {
            // The array starts zeroed, which matters because writeInt and writeLong leave the
            // leading bytes untouched when the slot is wider than the value.
            val bytes = ByteArray(this@ParametrisedCommandImpl.length)
            var offset = 0
            blocks.forEach {
                when (it) {
                    is BytesBlock -> {
                        it.bytes.copyInto(bytes, offset)
                        offset += it.bytes.size
                    }

                    is ParamBlock -> {
                        // offset always advances by the declared width, whatever writeParam
                        // actually wrote.
                        writeParam(it.name, bytes, offset, it.length)
                        offset += it.length
                    }

                    else -> throw AssertionError("Unsupported command block ${it::class.java.simpleName}")
                }
            }
            return bytes
        }

        private fun writeParam(name: String, bytes: ByteArray, offset: Int, length: Int) {
            // Values are matched by the runtime type put stored; a name with no value makes build
            // fail with IOException rather than leave zeros.
            params[name]?.let {
                when (it) {
                    is Byte -> writeByte(it, bytes, offset)
                    is Int -> writeInt(it, bytes, offset, length)
                    is Long -> writeLong(it, bytes, offset, length)
                    is NumericSequence -> it.encode(bytes, offset, length)
                    else -> throw AssertionError("Unsupported type ${it::class.java.simpleName} for parameter value")
                }
            } ?: throw IOException("Value for $name parameter was not assigned")
        }

        // Writes one byte at the slot start and ignores the declared width.
        private fun writeByte(value: Byte, bytes: ByteArray, offset: Int) {
            bytes[offset] = value
        }

        // Big-endian and right-aligned in the slot, at most four bytes: 0x1234 in a 3-byte slot
        // gives 00 12 34, while 0x12345 in a 2-byte slot keeps only 23 45.
        private fun writeInt(value: Int, bytes: ByteArray, offset: Int, length: Int) {
            var remaining = value
            var index = offset + length - 1
            for (k in 0 until 4) {
                if (index < offset) break
                bytes[index] = (remaining and 0xff).toByte()
                remaining = remaining shr 8
                --index
            }
        }

        // Same right-aligned big-endian scheme as writeInt, but using up to eight bytes of the
        // Long.
        private fun writeLong(value: Long, bytes: ByteArray, offset: Int, length: Int) {
            var remaining = value
            var index = offset + length - 1
            for (k in 0 until 8) {
                if (index < offset) break
                bytes[index] = (remaining and 0xff).toByte()
                remaining = remaining shr 8
                --index
            }
        }
    }

    companion object {
        fun parse(obj: JSONObject): ParametrisedCommand {
            // HEX is required; PARAMETERS and HAS_CHECKSUM are optional, and the checksum flag
            // defaults to false here.
            if (!obj.has(COMMAND_HEX) || obj.isNull(COMMAND_HEX))
                throw IOException("Mandatory field $COMMAND_HEX does not exist in the command block")

            val blocks = mutableListOf<Block>()
            val hex = obj.getString(COMMAND_HEX)
            val parameters = obj.optJSONObject(COMMAND_PARAMETERS)
            val hasCrc = obj.optBoolean(COMMAND_HAS_CHECKSUM, false)

            // Two-state scan: in BYTE state hex text builds up until '[' flushes it as a
            // BytesBlock, and in PARAMETER state the name runs until ']'. For 0210[AMT]03 with
            // FIXED_LENGTH 6 for AMT this yields bytes 02 10, a 3-byte AMT slot, then 03.
            var state = COMMAND_PARSER_STATE_BYTE
            var blockStart = 0
            var i = 0
            while (i < hex.length) {
                when (state) {
                    COMMAND_PARSER_STATE_BYTE -> {
                        if (hex[i] == '[') {
                            if (blockStart < i) {
                                blocks += BytesBlock(hex.parseByteArrayString(blockStart, i - blockStart))
                            }
                            blockStart = i + 1
                            state = COMMAND_PARSER_STATE_PARAMETER
                        }
                    }

                    COMMAND_PARSER_STATE_PARAMETER -> {
                        if (hex[i] == ']') {
                            // An empty name, as in "[]", is a syntax error.
                            if (blockStart < i) {
                                val name = hex.substring(blockStart, i)
                                // FIXED_LENGTH counts hex characters and is halved to bytes; a
                                // name absent from PARAMETERS gets width 0.
                                val size = parameters?.optJSONObject(name)?.optInt(COMMAND_PARAM_LENGTH) ?: 0
                                blocks += ParamBlock(name, size / 2)
                                blockStart = i + 1
                                state = COMMAND_PARSER_STATE_BYTE
                            } else throw IOException("Syntax error in parametrized command")
                        }
                    }
                }
                ++i
            }
            // Flushes hex text after the last ']' or a whole string that has no placeholders.
            if (state == COMMAND_PARSER_STATE_BYTE && blockStart < i) {
                blocks += BytesBlock(hex.parseByteArrayString(blockStart, i - blockStart))
            }

            return ParametrisedCommandImpl(blocks, hasCrc)
        }

        /**
         * The whole string becomes a single byte block, with no placeholder handling.
         */
        fun parse(hex: String, hasCrc: Boolean) = ParametrisedCommandImpl(listOf(BytesBlock(hex.parseByteArrayString())), hasCrc)

        @Throws(IOException::class)
        fun deserialize(stream: DataInputStream): ParametrisedCommandImpl {
            val hasChecksum = stream.readBoolean()
            // Reads fields in the order serialize wrote them; an unknown tag aborts with
            // IOException.
            var blockCount = stream.readUnsignedByte()
            val blocks = mutableListOf<Block>()
            while (--blockCount >= 0) {
                when (val tag = stream.readUnsignedByte()) {
                    COMMAND_BLOCK_TAG_HEX -> {
                        val bytes = ByteArray(stream.readUnsignedShort())
                        stream.readFully(bytes)
                        blocks.add(BytesBlock(bytes))
                    }

                    COMMAND_BLOCK_TAG_PARAMETER -> blocks.add(ParamBlock(stream.readUTF(), stream.readInt()))

                    else -> throw IOException("Unsupported command tag $tag")
                }
            }
            return ParametrisedCommandImpl(blocks, hasChecksum)
        }
    }
}
