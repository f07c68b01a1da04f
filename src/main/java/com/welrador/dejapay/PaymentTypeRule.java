/*
 * Transaction-type rule whose validate returns true for every value and adds no message; the
 * payment type given to the constructor is not stored.
 */
package com.welrador.dejapay;

import com.welrador.dejapay.models.DejavooPaymentType;

final class PaymentTypeRule extends DefaultValidator implements Validator {

    public PaymentTypeRule(DejavooPaymentType type) {
    }

    @Override
    public final boolean validate(ValidationMessages m, Object tt) {
        return true;
    }


}
