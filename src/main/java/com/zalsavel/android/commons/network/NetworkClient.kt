/*
 * Declares the callback-based HTTP client contract: the request overloads send a body or a header
 * map, and upload sends a file. Each call reports once through Callback, as a Response or an
 * IOException.
 */
package com.zalsavel.android.commons.network

import java.io.File
import java.io.IOException

interface NetworkClient {
    interface Response {
        val isSuccessful: Boolean
        /**
         * Reading code or body may throw IOException, so callers handle it inside onResponse as
         * well as in onFailure.
         */
        @get:Throws(IOException::class)
        val code: Int
        @Throws(IOException::class)
        fun body(): String?
    }

    interface Callback {
        fun onResponse(response: Response)
        fun onFailure(e: IOException)
    }

    interface CookieJar

    fun request(url: String, body: String, callback: Callback)
    fun request(url: String, headers: Map<String, String>, callback: Callback)
    fun upload(
        url: String,
        name: String,
        file: File,
        fieldName: String,
        fileName: String = file.name,
        callback: Callback
    )
}
