package com.zalsavel.payments.android.readers.core.network

import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.net.Response

/**
 * An HTTP response as NetworkClient callers see it: 2xx is successful, and an error body is
 * returned as the body.
 */
internal class ResponseWrapper(private val response: Response<String>) : NetworkClient.Response {
    override val isSuccessful: Boolean
        get() = response.code in 200..299

    override val code: Int
        get() = response.code

    override fun body(): String? = response.body ?: response.errorBody
}
