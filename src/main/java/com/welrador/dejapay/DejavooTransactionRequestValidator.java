/*
 * Checks a DejavooTransactionRequest by pairing each field with a rule in a ValidationBuilder
 * chain over the caller's ValidationMessages, then returning the built result's isValid. A null
 * request adds one message and returns false before the chain is built. The amount and parameter
 * rules override accept so that their outcome depends on the request's payment and transaction
 * types.
 */
package com.welrador.dejapay;

import com.welrador.dejapay.models.DejavooPaymentType;
import com.welrador.dejapay.models.DejavooTransactionRequest;
import com.welrador.dejapay.models.DejavooTransactionType;

final class DejavooTransactionRequestValidator extends DefaultValidator implements Validator {

    @Override
    public final boolean validate(ValidationMessages messages, final Object tr_) {
        // The cast succeeds for null, so the null check after it still runs; an argument of any
        // other type throws ClassCastException here.
        final DejavooTransactionRequest request = (DejavooTransactionRequest)tr_;
        if (request == null) { messages.addMessage("Request can't be null"); return false; }

        return ValidationBuilder.create(messages)
            .add(request.getPaymentType(), new RequiredFieldRule("paymentType"))
            .add(request.getTransactionType(), new PaymentTypeRule(request.getPaymentType()))
            .add(request.getAmount(), new MaxFloatValidator("Amount") {
                @Override public final boolean accept(ValidationMessages m, Object v) {
                    // accept ignores its arguments and reads the request captured from the
                    // enclosing method; it is true only for a payment that is neither Batch nor
                    // Void, e.g. a Batch payment gives false.
                    return request.getPaymentType() != DejavooPaymentType.Batch && request.getTransactionType() != DejavooTransactionType.Void;
                }})
            .add(request.getReferenceId(), new RequiredFieldRule("RefId"))
            .add(request.getParameter(),  new RequiredFieldRule("Param") {
                @Override public final boolean accept(ValidationMessages m, Object v) {
                    // True only for Batch payments, tying the parameter rule to batch requests.
                    return request.getPaymentType() == DejavooPaymentType.Batch;
                }})
            .build()
            .isValid();
    }


}
