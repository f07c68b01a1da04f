package com.zalsavel.payments.android.payment

/** What the back-end returns for an approved card payment, as the reader and the SDK keep it. */
data class TransactionApprovedPayload(
    val cardPaymentUUID: String?,
    val amount: Long,
    val cardType: String?,
    val tsi: String?,
    val cardPaymentEntryMode: String?,
    val tvr: String?,
    val cardIssuingBank: String?,
    val maskedPan: String?,
    val applicationName: String?,
    val applicationIdentifier: String?,
    val authorizationCode: String?,
    val installmentAmount: Long?,
    val nrOfInstallments: Int?,
    val mxFiid: String?,
    val mxCardType: String?,
    val cardHash: String?,
    val cardHolderName: String?,
    val cardLastDigits: String?,
    val signatureRequired: Boolean,
    val reference: TransactionReference?
)
