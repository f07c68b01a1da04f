/*
 * Converts an approved transaction payload into the result payload, taking the gratuity from the
 * payload's reference.
 */
package com.zalsavel.payments.android.payment;

public final class TransactionResultKt
{

/**
 * The gratuity defaults to null and is set only when the reference exists, holds "gratuityAmount",
 * and that value parses as a long.
 */
static public final Transaction.ResultPayload toResult(TransactionApprovedPayload payload) {
        Long gratuity = null;
        try {
            TransactionReference reference = payload.getReference();
            if (reference != null) {
                String gratuityValue = reference.get("gratuityAmount");
                if (gratuityValue != null) {
                    // For example, "150" gives 150L. "1.5" or "abc" throws NumberFormatException,
                    // which is caught, so gratuity stays null.
                    gratuity = Long.parseLong(gratuityValue);
                }
            }
        } catch (NumberFormatException e) {
            // an unparsable gratuity is reported as no gratuity
        }
        // Other fields are copied from the payload. The last argument is null with no reference;
        // otherwise it is the reference's prepareInternal(payload) result.
        return (Transaction.ResultPayload)(new TransactionResultPayloadImpl(payload.getAmount(), gratuity, payload.getCardType(), payload.getTsi(), payload.getCardPaymentEntryMode(), payload.getTvr(), payload.getCardIssuingBank(), payload.getMaskedPan(), payload.getApplicationName(), payload.getApplicationIdentifier(), payload.getAuthorizationCode(), payload.getInstallmentAmount(), payload.getNrOfInstallments(), payload.getMxFiid(), payload.getMxCardType(), payload.getCardHash(), payload.getReference() != null ? payload.getReference().prepareInternal(payload) : null));
    }



}
