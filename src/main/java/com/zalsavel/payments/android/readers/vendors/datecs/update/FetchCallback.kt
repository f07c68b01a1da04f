/*
 * Turns the outcome of an update request into either an Update or one UpdateReaderError. onFailure
 * maps a transport failure to NetworkError. onResponse runs a chain of checks in order: HTTP
 * success, a non-empty body, a parsed status of 200, a payload, the state "ISSUE_READER_COMMAND",
 * non-empty commands and a non-empty context. The first check that fails logs the reason, calls
 * onFailed and returns. onFetched runs only after every check has passed.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.update

import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.core.network.Response
import com.zalsavel.payments.android.readers.core.network.ResponseParser
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError
import com.zalsavel.payments.android.readers.storage.Update
import java.io.IOException

/**
 * hash is never read from the response; it is passed unchanged into the Update that onFetched
 * receives.
 */
internal class FetchCallback(
    private val logger: Log,
    private val onFetched: (Update) -> Unit,
    private val onFailed: (UpdateReaderError) -> Unit,
    private val hash: String,
    private val responseParser: ResponseParser = ResponseParser.create()
) : NetworkClient.Callback {

    override fun onFailure(e: IOException) {
        logger.e("Request failed", e)
        onFailed(UpdateReaderError.NetworkError)
    }

    override fun onResponse(networkResponse: NetworkClient.Response)  {
        try {
            // A non-2xx HTTP code is reported as BackendError before the body is read.
            if (!networkResponse.isSuccessful) {
                logger.d("App <- Backend http code: " + networkResponse.code)
                onFailed(UpdateReaderError.BackendError)
                return
            }
            val responseString: String? = networkResponse.body()
            if (responseString.isNullOrEmpty()) {
                logger.d("Response has no body")
                onFailed(UpdateReaderError.EmptyResponse)
                return
            }
            val response: Response = responseParser.parse(responseString)
            // This status comes from inside the parsed body, not from the HTTP code. For example,
            // HTTP 200 with a body status of 500 still ends as BackendError.
            if (response.status != 200) {
                logger.d("Response status: ${response.status}")
                onFailed(UpdateReaderError.BackendError)
                return
            }
            if (!response.hasPayload) {
                logger.d("Response has no payload")
                onFailed(UpdateReaderError.EmptyPayload)
                return
            }
            val payload: UpdatePayload = response.payload(UpdatePayloadParser())
            // Any other state text ends as UnsupportedConversation, even when commands and context
            // are present.
            if (payload.state != "ISSUE_READER_COMMAND") {
                logger.d("Protocol state not supported: ${payload.state}")
                onFailed(UpdateReaderError.UnsupportedConversation)
                return
            }
            val commands = payload.commands
            if (commands.isEmpty()) {
                logger.d("Update commands empty ")
                onFailed(UpdateReaderError.EmptyCommands)
                return
            }
            val context = payload.context
            // A missing or JSON-null CONVERSATION_CONTEXT arrives here as null, so it fails this
            // check too.
            if (context.isNullOrEmpty()) {
                logger.d("Update context empty ")
                onFailed(UpdateReaderError.EmptyContext)
                return
            }
            onFetched(Update(context, commands, hash))
        } catch (e: IOException) {
            logger.e("Response processing failed", e)
            onFailed(UpdateReaderError.NetworkError)
        }
    }
}
