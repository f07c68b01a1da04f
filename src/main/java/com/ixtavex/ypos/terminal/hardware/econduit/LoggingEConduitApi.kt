/*
 * Wraps another ECConduitApi and, while logging is enabled, records each call's request and its
 * response or error as timestamped text in the shared logEntries list. The wrapped call's result
 * passes through unchanged. Each override logs the request at once, then delegates and attaches
 * success and error hooks through withResponseLogging. The enabled check runs when the call is
 * made and again when a response arrives, so a response entry appears only if logging is on at
 * both points.
 */
package com.ixtavex.ypos.terminal.hardware.econduit

import com.ixtavex.ypos.terminal.common.util.Clock
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECCloseBatchResponse
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECPairTerminalResponse
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECTransactionResponse
import java.util.ArrayList
import java.util.Collections
import rx.Single
import rx.functions.Action1

class LoggingEConduitApi constructor(private val api: ECConduitApi) : ECConduitApi {

    override fun pairTerminal(params: Map<String, String>?): Single<ECPairTerminalResponse> {

        // The request is logged when the method is called, before any subscription, so it appears
        // even if the returned Single is never subscribed.
        logRequest("pairTerminal", params)

        return api.pairTerminal(params)
                .withResponseLogging("pairTerminal")
    }

    override fun unpairTerminal(params: Map<String, Any>?): Single<ECPairTerminalResponse> {

        logRequest("unpairTerminal", params)

        return api.unpairTerminal(params)
                .withResponseLogging("unpairTerminal")
    }


    override fun runTransaction(params: Map<String, Any>?): Single<ECTransactionResponse> {

        logRequest("runTransaction", params)

        return api.runTransaction(params)
                .withResponseLogging("runTransaction")
    }

    override fun checkStatus(params: Map<String, Any>?): Single<ECTransactionResponse> {

        logRequest("checkStatus", params)

        return api.checkStatus(params)
                .withResponseLogging("checkStatus")
    }

    override fun closeBatch(params: Map<String, Any>?): Single<ECCloseBatchResponse> {

        logRequest("closeBatch", params)

        return api.closeBatch(params)
                .withResponseLogging("closeBatch")
    }

    companion object {

        private val gson = JsonUtils.getGson(false)
        /**
         * Shared by all instances; synchronizedList makes each add lock the list, but code
         * iterating it must hold that lock itself.
         */
        val logEntries: MutableList<String> = Collections.synchronizedList(ArrayList<String>())

        private fun logRequest(methodName: String, params: Map<String, Any>?) {

            if (isLoggingEnabled()) {

                // A null map is written as the literal text null rather than skipped.
                val json = params?.let { gson.toJson(it) } ?: "null"
                val text = "REQUEST> $methodName > $json"

                logEntries.add("${Clock.now()} $text")
            }
        }

        private fun <T> Single<T>.withResponseLogging(methodName: String): Single<T> {

            // The enabled flag is checked here only once, so a Single built while logging is off
            // never logs its response.
            if (!isLoggingEnabled()) {
                return this
            }

            return this
                    .doOnSuccess(ResponseSuccessLogger<T>(methodName))
                    .doOnError(ResponseErrorLogger(methodName))
        }

        private class ResponseSuccessLogger<T>(private val methodName: String) : Action1<T> {

            override fun call(response: T) {

                if (isLoggingEnabled()) {

                    val json = gson.toJson(response)
                    val text = "RESPONSE< $methodName < $json"

                    logEntries.add("${Clock.now()} $text")
                }
            }
        }

        private class ResponseErrorLogger(private val methodName: String) : Action1<Throwable> {

            override fun call(t: Throwable) {

                logError(t)
            }

            fun logError(e: Throwable) {

                if (isLoggingEnabled()) {

                    // Errors are logged with the throwable's toString, which gives its class name
                    // and message, not with JSON serialization.
                    val text = "RESPONSE< $methodName < $e"

                    logEntries.add("${Clock.now()} $text")
                }
            }
        }

        // Logging is on only in alpha builds.
        fun isLoggingEnabled(): Boolean {

            return BuildFlags.isAlphaEnabled()
        }
    }
}
