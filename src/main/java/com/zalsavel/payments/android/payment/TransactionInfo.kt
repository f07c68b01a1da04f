package com.zalsavel.payments.android.payment

import java.util.Currency
import java.util.UUID

/**
 * Contains information about a transaction or a purchase.
 */
abstract class TransactionInfo : PurchaseInfo() {

    /**
     * The status of the current card entry.
     */
    abstract val cardEntryStatus: CardEntryStatus

    /**
     * The installment option that the payment was agreed upon by consumer.
     */
    abstract val installmentOption: InstallmentOption?

    /**
     * The currency of the purchase.
     */
    abstract val currency: Currency

    /**
     * Indicates if the purchase has been canceled.
     */
    abstract val isCanceled: Boolean

    /**
     * Mark the purchase as canceled.
     * @return The payment info that was modified.
     */
    abstract fun markCanceled(): TransactionInfo

    /**
     * Mutates the transaction amount.
     * @param value The amount that the merchant wants to charge the user.
     * @param info The initial gratuity info.
     * @return The payment info that was modified.
     */
    abstract fun mutate(
        value: Long,
        info: GratuityInfo
    ): TransactionInfo

    /**
     * Mutates the transaction card entry status
     * @param status The card entry status.
     * @return The payment info that was modified.
     */
    abstract fun mutate(
        status: CardEntryStatus
    ): TransactionInfo

    /**
     * Mutates the transaction installment option.
     * @param option The installment option.
     * @return The payment info that was modified.
     */
    abstract fun mutate(
        option: InstallmentOption
    ): TransactionInfo

    /**
     * invoke lets callers write TransactionInfo(...) as if it were a constructor, even though the
     * class is abstract. It always builds a TransactionInfoImpl with cardEntryStatus set to null
     * and isTest set to false, whatever testFlag holds. value is stored as amount, flag as
     * canceled and onlineFlag as isOnline. With the defaults, a new purchase is online and not
     * canceled.
     */
    companion object {

        /**
         * Creates a purchase information with no card entry status set.
         * @param id A unique id for the purchase.
         * @param value The amount that the merchant wants to charge the user.
         * @param currency The currency of the amount [value].
         * @param reference The reference for the purchase.
         * @param gratuity The gratuity info for the purchase.
         * @param flag A flag indicating a canceled payment.
         * @param onlineFlag A flag indicating an online payment.
         * @param testFlag Not used.
         * @return The payment info that was created.
         */
        internal operator fun invoke(
            id: UUID,
            value: Long,
            currency: Currency,
            reference: TransactionReference,
            gratuity: GratuityInfo,
            flag: Boolean = false,
            onlineFlag: Boolean = true,
            testFlag: Boolean = false
        ): TransactionInfo = TransactionInfoImpl(
            id, value, currency, reference, gratuity, null, false, null, flag, false, false
        )
    }
}
