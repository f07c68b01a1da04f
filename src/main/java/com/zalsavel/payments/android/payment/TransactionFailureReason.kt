package com.zalsavel.payments.android.payment

import com.zalsavel.payments.android.readers.core.Translations
import java.util.Currency

/**
 * Why a card payment did not complete. Each kind carries its title and description, translated
 * when it is made, and is told apart by its class (CardPaymentResultKt maps each to the result).
 */
sealed class TransactionFailureReason(val title: String, val description: String) {

    constructor(translations: Translations, titleId: Int, descriptionId: Int) : this(
        translations.translate(Translations.LocaleSource.Device, titleId),
        translations.translate(Translations.LocaleSource.Device, descriptionId)
    )

    override fun toString(): String = javaClass.simpleName

    class AuthRequired(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.verify_your_account_message)

    class CanceledByUser(translations: Translations) :
        TransactionFailureReason(translations, R.string.purchase_canceled, R.string.purchase_canceled_description)

    class CanceledByReader(translations: Translations) :
        TransactionFailureReason(translations, R.string.purchase_canceled, R.string.purchase_canceled_description)

    class CantFetchDescriptors(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class CurrencyNotSupported(translations: Translations) :
        TransactionFailureReason(translations, R.string.payment_not_accepted_title, R.string.payment_not_accepted_text)

    class EmptyCardEvent(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class EmptyConfiguration(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class EmptyContext(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class EmptyMinimumAmount(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class EmptyPayload(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class EmptyResponse(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class GratuityCanceledByReader(translations: Translations) :
        TransactionFailureReason(translations, R.string.purchase_canceled, R.string.purchase_canceled_description)

    class GratuityError(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class GratuityTimeout(translations: Translations) :
        TransactionFailureReason(translations, R.string.purchase_canceled, R.string.purchase_canceled_description)

    class InitializationFailed(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class InvalidArguments(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class InvalidSwipeData(translations: Translations) :
        TransactionFailureReason(translations, R.string.erroneous_swipe_data_title, R.string.erroneous_swipe_data_text)

    class NetworkError(translations: Translations) :
        TransactionFailureReason(translations, R.string.payment_processing_error_title, R.string.no_internet_connection_error)

    class NoCaptureGratuityCommand(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class NoInitTransactionCommand(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    class OutdatedSoftware(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.payment_unsupported_reader_software)

    class PaymentMethodNotSupported(translations: Translations) :
        TransactionFailureReason(translations, R.string.payment_not_accepted_title, R.string.payment_not_accepted_text)

    class PinEntranceCanceled(translations: Translations) :
        TransactionFailureReason(translations, R.string.purchase_canceled, R.string.purchase_canceled_description)

    class ReaderDisconnected(translations: Translations) :
        TransactionFailureReason(translations, R.string.card_payment_try_again_title, R.string.card_payment_try_again_text)

    class RequireBankVerification(translations: Translations) :
        TransactionFailureReason(translations, R.string.verify_your_bank_account_title, R.string.verify_your_account_message)

    class SignatureCanceled(translations: Translations) :
        TransactionFailureReason(translations, R.string.purchase_canceled, R.string.purchase_canceled_description)

    class SignatureTimeout(translations: Translations) :
        TransactionFailureReason(translations, R.string.purchase_canceled, R.string.purchase_canceled_description)

    class UnsupportedConversation(translations: Translations) :
        TransactionFailureReason(translations, R.string.technical_error_abort_title, R.string.technical_error_abort_description)

    /** The back-end declined; error is its raw result code (USER_ABORTED and the like). */
    class BackendError(title: String, message: String, val rawError: String?) : TransactionFailureReason(title, message) {
        constructor(translations: Translations, rawError: String?) : this(
            translations.translate(Translations.LocaleSource.Device, R.string.payment_processing_error_title),
            translations.translate(Translations.LocaleSource.Device, R.string.payment_processing_error_text),
            rawError
        )
        val error: String? get() = rawError
    }

    class CanceledByBackend(title: String, message: String, val error: String?) : TransactionFailureReason(title, message)

    class AboveMaximum(title: String, message: String, val maxAmount: Long, val currency: Currency) :
        TransactionFailureReason(title, message)

    /** The description holds "%@" where the formatted minimum amount goes. */
    class BellowMinimum(title: String, message: String, val minAmount: Long, val currency: Currency) :
        TransactionFailureReason(title, message)
}
