package com.zalsavel.payments.android.readers.vendors.datecs.update

import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import java.io.IOException

/** One answer of the software-update conversation: the commands, the protocol state, the context. */
internal class UpdatePayload(val commands: List<ParametrisedCommand>, val state: String, val context: String?)

/**
 * Reports the reader's answers to the last update commands; nothing follows from the back-end's
 * reply, so it is only logged.
 */
internal class ReportCallback(private val logger: Log) : NetworkClient.Callback {
    override fun onResponse(response: NetworkClient.Response) {
        logger.d("Update report answered with http code ${response.code}")
    }

    override fun onFailure(e: IOException) {
        logger.e("Update report failed", e)
    }
}
