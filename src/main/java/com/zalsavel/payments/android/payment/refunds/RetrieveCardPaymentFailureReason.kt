/*
 * Each failure kind picks a string resource. The secondary constructor translates it with the
 * device locale when the object is made, so description holds final text, not a resource id.
 */
package com.zalsavel.payments.android.payment.refunds

import com.zalsavel.payments.android.payment.R
import com.zalsavel.payments.android.readers.core.Translations

/** Why a past card payment could not be looked up for a refund; text translated when made. */
sealed class RetrieveCardPaymentFailureReason(val description: String) {

    /**
     * LocaleSource.Device ties the text to the device's language.
     */
    constructor(translations: Translations, descriptionId: Int) :
        this(translations.translate(Translations.LocaleSource.Device, descriptionId))

    class NotFound(translations: Translations) :
        RetrieveCardPaymentFailureReason(translations, R.string.refunds_failure_not_found)

    class NotAuthorized(translations: Translations) :
        RetrieveCardPaymentFailureReason(translations, R.string.refunds_failure_not_authorized)

    /**
     * NotRefundable has no message of its own and uses the generic refunds failure text.
     */
    class NotRefundable(translations: Translations) :
        RetrieveCardPaymentFailureReason(translations, R.string.refunds_failure_generic)

    class NetworkError(translations: Translations) :
        RetrieveCardPaymentFailureReason(translations, R.string.no_internet_connection_error)

    /**
     * Returns the subclass name, for example "NotFound", instead of the translated description.
     */
    override fun toString(): String = javaClass.simpleName
}
