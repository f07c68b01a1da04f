package com.zalsavel.payments.android.readers.core.network

import org.json.JSONObject

/**
 * The back-end's JSON envelope: its own status code and message, and a payload read by a Parser.
 */
class Response(val status: Int, val message: String?, private val payload: JSONObject?) {
    val hasPayload: Boolean
        get() = payload != null

    fun <T> payload(parser: Parser<T>): T =
        parser.parse(payload ?: throw java.io.IOException("Response has no payload"))

    override fun toString() = "Response($status, $message)"

    /** Reads one kind of payload; bad content is reported as an IOException. */
    interface Parser<T> {
        fun parse(json: JSONObject): T
    }
}
