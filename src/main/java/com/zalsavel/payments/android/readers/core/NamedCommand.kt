package com.zalsavel.payments.android.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * Command with name
 */
interface NamedCommand {
    /**
     * Both factory methods produce NamedCommandImpl, so anything written by serialize can be read
     * back by deserialize. The stream layout is defined only by that class and must stay symmetric
     * between the two.
     */
    companion object {
        /**
         * Creates [NamedCommand] object with specified set of [ParametrisedCommand]'s
         * @param commands set of commands
         * @param context optional context associated with command
         */
        fun create(commands: List<ParametrisedCommand>, context: String? = null): NamedCommand =
            NamedCommandImpl(commands, context)

        /**
         * Deserialize [NamedCommand] from the stream
         * @param stream stream to deserialize command from
         * @see serialize
         */
        @Throws(IOException::class)
        fun deserialize(stream: DataInputStream): NamedCommand = NamedCommandImpl.deserialize(stream)
    }

    /**
     * Set of commands forming a named command
     */
    val commands: List<ParametrisedCommand>

    /**
     * Context associated with the command
     */
    val context: String?

    /**
     * Serializes this named command to the stream
     */
    @Throws(IOException::class)
    fun serialize(stream: DataOutputStream)
}
