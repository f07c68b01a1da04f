package com.zalsavel.payments.android.payment;

public final class TransactionResultKt
{

/**
 * Turns an approved payload into the public result. Gratuity is null when there is no reference or
 * no gratuityAmount entry.
 */
static public final Transaction.ResultPayload toResult(TransactionApprovedPayload payload) {
        Long gratuity = null;
        // Only NumberFormatException is caught. A value such as "12.5" or one beyond the long
        // range leaves gratuity null.
        try {
            TransactionReference reference = payload.getReference$payment_release();
            if (reference != null) {
                String gratuityValue = reference.get("gratuityAmount");
                if (gratuityValue != null) {
                    gratuity = Long.parseLong(gratuityValue);
                }
            }
        } catch (NumberFormatException e) {
            // an unparsable gratuity is reported as no gratuity
        }
        // The result's reference is prepared from the payload, and it is null when the payload has
        // no reference.
        return (Transaction.ResultPayload)(new TransactionResultPayloadImpl(payload.getAmount$payment_release(), gratuity, payload.getCardType$payment_release(), payload.getTsi$payment_release(), payload.getCardPaymentEntryMode$payment_release(), payload.getTvr$payment_release(), payload.getCardIssuingBank$payment_release(), payload.getMaskedPan$payment_release(), payload.getApplicationName$payment_release(), payload.getApplicationIdentifier$payment_release(), payload.getAuthorizationCode$payment_release(), payload.getInstallmentAmount$payment_release(), payload.getNrOfInstallments$payment_release(), payload.getMxFiid$payment_release(), payload.getMxCardType$payment_release(), payload.getCardHash$payment_release(), payload.getReference$payment_release() != null ? payload.getReference$payment_release().prepareInternal$payment_release(payload) : null));
    }



}
