/*
 * Imitates the ECConduitApi interface with random outcomes: each call returns a Single that
 * produces a randomized response after a delay of one to two seconds and logs successful answers
 * at debug level. runTransaction records requests other than refunds and voids in an in-memory map
 * keyed by reference id. checkStatus reports on an entry from that map, and closeBatch counts the
 * map and empties it, so a status can only be checked after a matching runTransaction. Pairing and
 * unpairing ignore their settings and share one randomized pairing result generator.
 */
package com.ixtavex.ypos.terminal.hardware.econduit

import com.ixtavex.ypos.terminal.common.ui.isNull
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Clock
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.JsonUtils
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECCloseBatchResponse
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECPairTerminalResponse
import com.ixtavex.ypos.terminal.hardware.econduit.models.ECTransactionResponse
import java.math.BigDecimal
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import rx.Single
import rx.functions.Action1
import rx.schedulers.Schedulers

class MockEConduitApi constructor(pinPad: EConduitPinPad) : ECConduitApi {

    /**
     * Keyed by reference id; a repeated id overwrites the earlier request, and the map is emptied
     * only by closeBatch.
     */
    private val transactions = mutableMapOf<String, Map<String, Any>>()
    private val pinPad = pinPad

    override fun pairTerminal(settings: Map<String, String>?): Single<ECPairTerminalResponse> {
        return mockPairing()
    }

    override fun unpairTerminal(settings: Map<String, Any>?): Single<ECPairTerminalResponse> {
        return mockPairing()
    }

    override fun runTransaction(params: Map<String, Any>): Single<ECTransactionResponse> {
        val observable =
                Single.fromCallable(
                        Callable<ECTransactionResponse> {

                            val response = ECTransactionResponse()

                            // About 5% of calls take the else branch, which sets only a retry
                            // message and does not set resultCode.
                            if (rollChance(0.95)) {

                                val transactionId: String =
                                        params[EConduitPinPad.TransactionKeys.refIdKey]
                                                as? String ?: "unknown"

                                // A non-String command makes this cast throw inside the callable,
                                // and the Single emits that as an error.
                                val command: String? =
                                        params[EConduitPinPad.TransactionKeys
                                                .commandKey] as String?

                                when (command?.toLowerCaseUs()) {
                                    "refund", "void" -> {

                                        val foundTransaction =
                                                transactions[transactionId]

                                        // When the original is found, no response fields are set;
                                        // a refund or void is never itself stored.
                                        if (isNull(foundTransaction)) {
                                            response.resultCode = "Error"
                                            response.message =
                                                    "No transaction found"
                                        }
                                    }

                                    else -> {
                                        // Any other command, including a missing one, stores the
                                        // full params so later checkStatus, refund or void calls
                                        // can find them.
                                        response.resultCode =
                                                "unknown_result_code"
                                        transactions[transactionId] = params
                                    }
                                }
                            } else {
                                response.message =
                                        "Mock error message. Please repeat the request."
                            }

                            response
                        }
                )

        return withMockDelay(observable, "runTransaction ${params[EConduitPinPad.TransactionKeys.refIdKey]}")
    }

    override fun checkStatus(params: Map<String, Any>?): Single<ECTransactionResponse> {
        val observable =
                Single.fromCallable(
                        Callable<ECTransactionResponse> {

                            val response = ECTransactionResponse()

                            // About 3% of checks skip the lookup and report busy or connection
                            // timeout, each equally likely.
                            if (rollChance(0.97)) {

                                response.resultCode = "Approved"
                                // Roughly 30% of successful checks are marked final, so a caller
                                // polling until final needs about 3.3 successful checks on
                                // average.
                                response.resultFinal = rollChance(0.3)
                                response.refID = getTransactionId(params)

                                // An unknown reference id ends the Single with an error instead of
                                // a response.
                                val transaction = transactions[getTransactionId(params)]
                                        ?: throw RuntimeException("Transaction not found " + getTransactionId(params))

                                val command = transaction[EConduitPinPad.TransactionKeys.commandKey]

                                if (command?.toString()?.toLowerCaseUs() == "void") {
                                    response.resultCode = "Voided"
                                    response.transType = "Void"
                                }

                                // The stored amount must be a BigDecimal; any other type or a
                                // missing value makes the cast throw, ending in an error.
                                val amount = transaction[EConduitPinPad.TransactionKeys.amountKey] as BigDecimal

                                // rollChance(0.0) never succeeds, so the stored amount is reported unchanged
                                var adjustedAmount: BigDecimal? = null
                                if (rollChance(0.0) and (amount > BigDecimal.ONE)) {
                                    adjustedAmount = amount - BigDecimal.ONE
                                }

                                response.amount = adjustedAmount ?: amount

                                // The receipt shows the reported amount and the stored command.
                                buildReceipt(response, response.amount!!, command)
                            } else {
                                response.resultCode = if (rollChance(0.5)) "busy" else "connection timeout"
                                response.message =
                                        "Mock error message. Please repeat the request."
                            }

                            response
                        }
                )

        return withMockDelay(observable, "checkStatus ${params?.get(EConduitPinPad.TransactionKeys.refIdKey)}")
    }

    /**
     * Closes the batch of the transactions kept so far, which starts empty again.
     */
    override fun closeBatch(params: Map<String, Any>?): Single<ECCloseBatchResponse> {
        return withMockDelay(Single.fromCallable {
            val response = ECCloseBatchResponse()
            response.resultCodeCredit = "1"
            // The count is read before clearing, so two sales with distinct ids give
            // transCntCredit 2, while repeats of one id count once.
            response.transCntCredit = transactions.size
            transactions.clear()
            response
        }, "closeBatch")
    }

    // Returns true with the given probability.
    private fun rollChance(chance: Double): Boolean {
        // Math.random() is in [0, 1), so chance 0.95 needs a value above 0.05, which is true about
        // 95% of the time; chance 0.0 needs a value above 1 and never passes.
        return Math.random() > 1 - chance
    }

    private fun mockPairing(): Single<ECPairTerminalResponse> {
        // One shared callable is reused; fromCallable invokes it on every subscription, so each
        // subscriber gets a fresh random outcome.
        val instance: MockPairingCallable<*> = MockPairingCallable.instance

        val build: Single<ECPairTerminalResponse> = Single.fromCallable(instance)

        return withMockDelay(
                build,
                "pairTerminal or unpairTerminal"
        )
    }


    private fun <T> withMockDelay(
            single: Single<T>,
            label: String
    ): Single<T> {
        // The delay is computed once when the wrapper is built, so resubscribing reuses it;
        // results are then delivered on the computation scheduler, and only successes are logged.
        return single.delay((1000 + Math.random() * 1000).toLong(), TimeUnit.MILLISECONDS, Schedulers.computation()).doOnSuccess(MockAnswerLogger<T>(label))
    }

    private class MockAnswerLogger<T>(private val label: String) : Action1<T> {

        override fun call(answer: T) {

            AppLogger.logDebug("ECApiMock", " mock answer ---> $label ${JsonUtils.toJson(answer as Any)}")
        }
    }

    class MockPairingCallable<V> : Callable<ECPairTerminalResponse> {

        override fun call(): ECPairTerminalResponse {
            return pairingResponse()
        }

        fun pairingResponse(): ECPairTerminalResponse {
            val response = ECPairTerminalResponse()

            // Half of the calls succeed; the failure branch sets no credentials or terminal id.
            if (Math.random() > 0.5) {
                response.apiKey = Utilities.randomAlphanumeric(14)
                response.apiPassword = Utilities.randomAlphanumeric(14)
                response.status = "Success"
                // Truncating a value in [0, 10000) gives an id from 0 to 9999.
                response.terminalID = (Math.random() * 10000).toInt()
            } else {
                response.status = "errrorrr"
                response.errorMessage = "Mock server api produces mock error. Please retry your request."
            }

            return response
        }

        companion object {

            val instance = MockPairingCallable<Any>()
        }
    }

    private fun buildReceipt(response: ECTransactionResponse, formattedAmount: BigDecimal, command: Any?) {
        // The time is shown in UTC to the second with a literal Z suffix, whatever the device's
        // time zone.
        response.transactionDateUtc =
        Clock.now().withZone(DateTimeZone.UTC).toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))

        // The template is fixed except for the command, the formatted amount and a random
        // 16-character suffix, so repeated receipts for one transaction still differ.
        response.receiptTerminal =
        "Example Merchant\n " +
                "\nClient ID:  00000000000000" +
                "\nCashier ID: \n" +
                "Lane:                            Store: \n  \n05/01/2015                      16:56:25\n" +
                "--------------------------------------------------------------------------------------------------------------------------------------- \n " +
                " \n" +
                "              command: $command" +
                "\n                                                                                    Invoice: 78                                              " +
                "\n  \nAMOUNT: ${Formatter.formatAmount(formattedAmount)}" +
                "\nAccount:  VISA 401200******0026" +
                "\nCardholder:  TEST CARD   /VISA" +
                "\nResult:  CAPTURED" +
                "\nAuthorization Code:  000271" +
                "\nrandom string: ${Utilities.randomAlphanumeric(16)} "
    }


}
