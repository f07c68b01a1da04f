/*
 * Asks the customer to pick a tip on the PAX pin pad and builds card-payment receipt text for an
 * order. requestTips wraps the blocking POSLink dialog call in a Single, maps the pressed button
 * back to one of the supplied calculators, and turns any failure in that step into a zero tip
 * after reporting it. addAdditionalPrint formats the payment fields, using helpers that parse the
 * name on card and the terminal timestamp and fall back to empty text, then stores the lines in
 * the session print module under the order id.
 */
package com.taldetra.terminal.hardware.pax

import com.pax.poslink.ManageRequest
import com.pax.poslink.PaymentResponse
import com.pax.poslink.ProcessTransResult
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.OrderLines
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData
import com.ixtavex.ypos.terminal.hardware.receipt.ReceiptFormatter2
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator
import rx.Single
import java.math.BigDecimal
import java.util.LinkedList

/**
 * Runs the tip selection and card-receipt steps against the pin pad held in pinPad.
 */
class PAXPinPadCompanion(val pinPad: PAXPinPad) {

    fun requestTips(tipsVariants: List<DiscountCalculator>): Single<BigDecimal> {
        return Single.fromCallable {
            val posLink = pinPad.createPosLink()
            // Only the first four supplied variants can be offered, since the queue is polled
            // exactly four times; any further variants are ignored.
            val iterator = tipsVariants.toCollection(LinkedList())

            // One shared instance backs every padded button, so pressing any of those buttons
            // returns BigDecimal.ZERO.
            val zeroTipsVariant = DiscountCalculator(0).also {
                it.amount = BigDecimal.ZERO
            }

            // The pin pad dialog always shows four buttons; missing variants are filled with zero tips
            val realTipsVariants = (0..3).map {
                // Buttons are numbered "1" to "4" as strings, and that number is what the
                // response's ButtonNum is matched against below.
                PaxTipsVariant("${it + 1}", iterator.pollFirst() ?: zeroTipsVariant)
            }

            posLink.ManageRequest = ManageRequest().also {
                it.TransType = it.ParseTransType("SHOWDIALOG")
                it.Title = "Please Select Tips"
                it.Button1 = realTipsVariants[0].title
                it.Button2 = realTipsVariants[1].title
                it.Button3 = realTipsVariants[2].title
                it.Button4 = realTipsVariants[3].title
                it.TimeOut = "300"
            }
            // Blocks the subscribing thread until the pin pad answers, which is why the call sits
            // inside fromCallable and only runs on subscription.
            val result = posLink.ProcessTrans()
            if (pinPad.testDebugMode) {
                val info = """test info
                    |posLink.ManageResponse=${posLink.ManageResponse}
                    |posLink.ManageResponse.resultCode=${posLink.ManageResponse?.ResultCode}
                    |posLink.ManageResponse.ResultTxt=${posLink.ManageResponse?.ResultTxt} 
                """.trimMargin()
                ThreadUtils.runOnMainThread {
                    AlertDialogHelper.showInfoDialog(null, info)
                }
            }
            // A non-OK code is thrown so that the error path below reports the message and falls
            // back to zero.
            if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                throw PosFailThrowable("Unable to receive tips from PAX: got result code ${result.Code} and message: ${result.Msg}")
            }
            val buttonNum = posLink.ManageResponse.ButtonNum
            // A button number matching none of the four variants is raised as an error, which the
            // fallback below then reports and turns into zero.
            val selectedTips = realTipsVariants.find { it.number == buttonNum }
                ?: throw PosFailThrowable("Unable to receive tips from PAX: cannot find tips variant for passed buttonNum `$buttonNum`")
            selectedTips.tipsVariant.amount
        }
            .onErrorReturn {
                // The error is reported on the main thread while this chain returns zero; with
                // test debug mode on, an error dialog is created in addition to the message.
                val displayTipsErrorsAsDialog = pinPad.testDebugMode
                ThreadUtils.runOnMainThread {
                    ErrorHandler.showErrorMessage(it, false)
                    if (displayTipsErrorsAsDialog) {
                        ErrorHandler.createErrorDialog(it)
                    }
                }
                BigDecimal.ZERO
            }
            .compose(pinPad.composeSchedulers())
    }

    /**
     * Null card type, account number and auth code become empty text and a null amount becomes
     * zero, while refNum is passed as is. Assigning by orderId replaces any lines already stored
     * for that order.
     */
    fun addAdditionalPrint(paymentResponse: PaymentResponse, yposTranData: PinPadLocalData, orderId: String) {
        val textLines = ReceiptFormatter2.cardPaymentLines(
            cardType = paymentResponse.CardType ?: "",
            amount = yposTranData.amount ?: BigDecimal.ZERO,
            bogusAccountNum = paymentResponse.BogusAccountNum ?: "",
            authCode = paymentResponse.AuthCode ?: "",
            nameFromCard = pullNameFromExtData(paymentResponse),
            refNum = paymentResponse.RefNum,
            timestamp = formatPosLinkTimestamp(paymentResponse)
        )
        PosAccount.getSession().printModule.orderLines[orderId] =
            OrderLines(orderId, textLines)
    }

    /**
     * Returns the trimmed text between the PLNameOnCard tags in ExtData, shortened when over 200
     * characters, or empty text when ExtData is null or any step throws; a thrown failure is
     * logged.
     */
    private fun pullNameFromExtData(response: PaymentResponse): String {
        return runCatching {
            response.ExtData?.replace("<", "<")?.replace(">", ">")?.let {
                println(it)
                val startTag = "<PLNameOnCard>"
                val endTag = "</PLNameOnCard>"
                val idx1 = it.indexOf(startTag)
                val idx2 = it.indexOf(endTag, idx1 + startTag.length - 1)
                val name = it.substring(idx1 + startTag.length, idx2).trim()
                if (name.length > 200) name.substring(0, 199) else name
            } ?: ""
        }.onFailure(AppLogger::logException).getOrNull() ?: ""
    }

    /**
     * Returns empty text, after logging, when Timestamp is too short or any step throws.
     */
    private fun formatPosLinkTimestamp(response: PaymentResponse): String {
        return runCatching {
            // Four-digit year followed by two-digit month, day, hour, minute and second
            response.Timestamp.let {
                val dateTime = it.substring(4)
                val year = it.take(4)
                // Partial windows are dropped, so a trailing odd character is ignored; fewer than
                // five pairs makes the destructuring throw, which runCatching catches.
                val (pairMonth, pairDay, pairHour, pairMinute, pairSecond) = dateTime.windowed(2, 2, false)
                "$year/$pairMonth/$pairDay $pairHour:$pairMinute:$pairSecond"
            }
        }.onFailure(AppLogger::logException).getOrNull() ?: ""
    }
}
