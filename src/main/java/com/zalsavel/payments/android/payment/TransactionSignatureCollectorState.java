/*
 * Sub-states of a transaction that needs a signature: canceled, collecting, collected with the
 * captured Signature, and uploaded with a card payment UUID string. Each one extends the outer
 * state, so all of them count as SignatureRequired.
 */
package com.zalsavel.payments.android.payment;

public interface TransactionSignatureCollectorState extends TransactionReaderStates.SignatureRequired {

    public interface Canceled extends TransactionSignatureCollectorState {
    }

    public interface Collected extends TransactionSignatureCollectorState {
        Signature getSignature();
    }

    public interface Collecting extends TransactionSignatureCollectorState {
    }

    public interface Uploaded extends TransactionSignatureCollectorState {
        String getCardPaymentUUID();
    }
}
