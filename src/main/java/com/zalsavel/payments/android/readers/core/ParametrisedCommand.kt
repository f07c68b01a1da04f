package com.zalsavel.payments.android.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.json.JSONObject

/**
 * Command that could contain parameters
 */
interface ParametrisedCommand {

    /**
     * Parameters builder used to specify parameter values
     */
    interface Builder {
        /**
         * Assigns a byte value to parameter
         * @param name parameter name
         * @param value value to assign to parameter
         */
        fun param(name: String, value: Byte): Builder

        /**
         * Assigns an integer value to parameter
         * @param name parameter name
         * @param value value to assign to parameter
         */
        fun param(name: String, value: Int): Builder

        /**
         * Assigns a long integer value to parameter
         * @param name parameter name
         * @param value value to assign to parameter
         */
        fun param(name: String, value: Long): Builder

        /**
         * Assigns a numeric sequence value to parameter
         * @param name parameter name
         * @param value value to assign to parameter
         */
        fun param(name: String, value: NumericSequence): Builder

        /**
         * Compiles the command by assigning all the parameters specified with [param] calls
         * @return compiled command block as byte array
         */
        fun build(): ByteArray

        /**
         * Flag of whether the command has a checksum
         */
        val hasChecksum: Boolean
    }

    /**
     * The JSON form reads HEX, where parameters appear as [name]. Each one is sized by
     * PARAMETERS.name.FIXED_LENGTH, counted in hex characters. The plain-string form accepts only
     * hex with no parameters, and defaults hasChecksum to true. A JSON block without HAS_CHECKSUM
     * defaults to false instead. deserialize reads exactly the layout serialize writes, so the two
     * must change together.
     */
    companion object {
        /**
         * Parse command block from a JSON object
         * @param obj command block as JSON object
         */
        fun parse(obj: JSONObject): ParametrisedCommand = ParametrisedCommandImpl.parse(obj)

        /**
         * Parse command block from plain command string
         * @param s command string
         * @param hasChecksum flag of whether the command has a checksum
         */
        fun parse(s: String, hasChecksum: Boolean = true): ParametrisedCommand = ParametrisedCommandImpl.parse(s, hasChecksum)

        /**
         * Deserialize command block from the stream
         * @param stream stream to deserialize command from
         * @see serialize
         */
        @Throws(IOException::class)
        fun deserialize(stream: DataInputStream): ParametrisedCommand = ParametrisedCommandImpl.deserialize(stream)
    }

    /**
     * Creates new command builder used to compile the command
     */
    fun builder(): Builder

    /**
     * Flag of whether the command has a checksum
     */
    val hasChecksum: Boolean

    /**
     * Serialize this command to the stream
     * @param stream stream to write command to
     */
    @Throws(IOException::class)
    fun serialize(stream: DataOutputStream)
}
