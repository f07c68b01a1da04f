package com.zalsavel.payments.android.payment.configuration

/** The merchant's payment configuration as the card-payment back-end returns it (cardpayment/getconfig). */
class PaymentConfigurationResponse(
    val code: Int,
    val accountTypeSelectionEnabled: Boolean,
    val gratuity: GratuityConfiguration?,
    val installments: InstallmentsConfiguration?
) {
    /** style is EXTRA_AMOUNT or TOTAL_AMOUNT; minimumVersion the reader software that can take tips. */
    class GratuityConfiguration(val style: String, val minimumVersion: String)

    class InstallmentsConfiguration(val options: IntArray, val minAmount: Long)
}
