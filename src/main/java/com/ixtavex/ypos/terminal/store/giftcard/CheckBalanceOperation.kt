/*
 * Looks up and displays the balance of the gift card whose number is entered in the fragment.
 * execute captures the card number, runs the request through the requester stage under the name
 * checkBalance, then calls the terminal service's balance check. On success it writes styled text
 * with the card number and formatted balance into balanceView. On failure it logs and shows an
 * error dialog.
 */
package com.ixtavex.ypos.terminal.store.giftcard

import android.graphics.Typeface
import android.text.style.RelativeSizeSpan
import android.view.ViewGroup
import android.widget.TextView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.text.SpannableTextBuilder
import com.ixtavex.ypos.terminal.common.text.TypefaceCache
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.store.fragments.GiftCardOpsFragment
import com.ixtavex.ypos.terminal.store.fragments.GiftCardOpsFragment.Mode

class CheckBalanceOperation(viewGroup: ViewGroup, giftCardOpsFragment: GiftCardOpsFragment) :
        GiftCardOperation(viewGroup, giftCardOpsFragment) {
    /*Views*/
    val balanceView: TextView
    override val operationType: Mode
        get() = Mode.CHECK_BALANCE
    private val requester = OperationStage()

    override fun execute() {
        // The number is read once, so the request and the rendered text both use the value present
        // when execute started.
        val cardNumber = fragment.cardNumber
        val remover = OperationStage.DelayedRemover()
        fragment.addSub(requester.runAsSingle("checkBalance", remover)
                .flatMap {
                    ApiCallback.observeForTerminal { session -> session.coreModule.service.checkGiftCardBalance(cardNumber) }
                }
                .doAfterTerminate { remover.scheduleRemoval(0) }
                .subscribe({ response ->
                    val builder = SpannableTextBuilder()
                            .appendText(fragment.getString(R.string.card_and_number_sign) + "\n")
                            .pushSpan(TypefaceCache.resolveTypefaceSpan(fragment.context, "sans-serif-medium", Typeface.NORMAL, R.color.black, true))
                            .pushSpan(RelativeSizeSpan(1.7f))
                            .appendText(cardNumber)
                            .popSpan()
                            .popSpan()
                            .appendText("\n\n" + fragment.getString(R.string.balance) + "\n")
                            .pushSpan(TypefaceCache.getTypefaceSpan(fragment.context, "sans-serif-medium", Typeface.NORMAL, R.color.black))
                            .pushSpan(RelativeSizeSpan(1.7f))
                            .appendText(Formatter.formatAmount(response.value))
                    // Each value sits under its own label and is drawn at 1.7 times the base size
                    // in a medium sans-serif face.
                    balanceView.text = builder.build()
                }) { throwable ->
                    AppLogger.logException(throwable)
                    ErrorHandler.createErrorDialog(throwable)
                })
    }

    /**
     * A balance lookup needs nothing but a non-empty card number.
     */
    override val isValid: Boolean
        get() = fragment.cardNumber.isNotEmpty()

    init {
        balanceView = view.findViewById(R.id.balance)
    }
}
