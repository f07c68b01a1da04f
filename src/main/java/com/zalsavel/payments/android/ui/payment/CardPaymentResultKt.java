/*
 * Converts a transaction failure reason from the payment layer into a UI-level CardPaymentResult.
 * Cancellations by the user, the reader or the backend, and the gratuity, PIN and signature
 * timeouts and cancellations, become Canceled. Five reasons map to a dedicated FailureReason, and
 * every other listed reason becomes a TechnicalError labelled with the reason's type name. Checks
 * run top-down and the first matching instanceof wins.
 */
package com.zalsavel.payments.android.ui.payment;

import com.zalsavel.payments.android.payment.TransactionFailureReason;

import kotlin.NoWhenBranchMatchedException;

public final class CardPaymentResultKt {
    /**
     * Example: a CanceledByUser reason passes every Failed branch and returns a Canceled with no
     * data, while a ReaderDisconnected reason returns
     * Failed(TechnicalError("ReaderDisconnected")). Because instanceof is false for null, a null
     * reason falls through to the exception at the end.
     */
    public static final CardPaymentResult toPaymentResult(TransactionFailureReason reason) {
        // Invalid arguments get their own FailureReason type rather than a TechnicalError label.
        if (reason instanceof TransactionFailureReason.InvalidArguments) {
            return new CardPaymentResult.Failed(new FailureReason.IllegalArguments());
        } else if (reason instanceof TransactionFailureReason.ReaderDisconnected) {
            // Each TechnicalError label is the reason's type name written out by hand, so renaming
            // a TransactionFailureReason subtype does not change it; the string has to be edited
            // here as well.
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("ReaderDisconnected"));
        } else if (reason instanceof TransactionFailureReason.CantFetchDescriptors) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("CantFetchDescriptors"));
        } else if (reason instanceof TransactionFailureReason.EmptyCardEvent) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("EmptyCardEvent"));
        } else if (reason instanceof TransactionFailureReason.NoInitTransactionCommand) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("NoInitTransactionCommand"));
        } else if (reason instanceof TransactionFailureReason.NoCaptureGratuityCommand) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("NoCaptureGratuityCommand"));
        } else if (reason instanceof TransactionFailureReason.GratuityError) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("GratuityError"));
        } else if (reason instanceof TransactionFailureReason.InitializationFailed) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("InitializationFailed"));
        } else if (reason instanceof TransactionFailureReason.EmptyResponse) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("EmptyResponse"));
        } else if (reason instanceof TransactionFailureReason.BackendError) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("BackendError"));
        } else if (reason instanceof TransactionFailureReason.CanceledByBackend) {
            // A backend cancellation is reported as Canceled, the same as a user cancellation, not
            // as a failure.
            return new CardPaymentResult.Canceled();
        } else if (reason instanceof TransactionFailureReason.EmptyContext) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("EmptyContext"));
        } else if (reason instanceof TransactionFailureReason.EmptyPayload) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("EmptyPayload"));
        } else if (reason instanceof TransactionFailureReason.UnsupportedConversation) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("UnsupportedConversation"));
        } else if (reason instanceof TransactionFailureReason.NetworkError) {
            // The network, amount-limit and authorization reasons map to their own FailureReason
            // types with no label; AuthRequired becomes NotAuthorized.
            return new CardPaymentResult.Failed(new FailureReason.NetworkError());
        } else if (reason instanceof TransactionFailureReason.AboveMaximum) {
            return new CardPaymentResult.Failed(new FailureReason.AboveMaximum());
        } else if (reason instanceof TransactionFailureReason.BellowMinimum) {
            return new CardPaymentResult.Failed(new FailureReason.BellowMinimum());
        } else if (reason instanceof TransactionFailureReason.RequireBankVerification) {
            // RequireBankVerification is reported as a generic technical error, not as a distinct
            // reason.
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("RequireBankVerification"));
        } else if (reason instanceof TransactionFailureReason.EmptyConfiguration) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("EmptyConfiguration"));
        } else if (reason instanceof TransactionFailureReason.EmptyMinimumAmount) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("EmptyMinimumAmount"));
        } else if (reason instanceof TransactionFailureReason.PaymentMethodNotSupported) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("PaymentMethodNotSupported"));
        } else if (reason instanceof TransactionFailureReason.CurrencyNotSupported) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("CurrencyNotSupported"));
        } else if (reason instanceof TransactionFailureReason.InvalidSwipeData) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("InvalidSwipeData"));
        } else if (reason instanceof TransactionFailureReason.AuthRequired) {
            return new CardPaymentResult.Failed(new FailureReason.NotAuthorized());
        } else if (reason instanceof TransactionFailureReason.OutdatedSoftware) {
            return new CardPaymentResult.Failed(new FailureReason.TechnicalError("OutdatedSoftware"));
        } else if (reason instanceof TransactionFailureReason.GratuityTimeout) {
            // The seven reasons from here down all collapse to Canceled, dropping which step timed
            // out or was canceled.
            return new CardPaymentResult.Canceled();
        } else if (reason instanceof TransactionFailureReason.GratuityCanceledByReader) {
            return new CardPaymentResult.Canceled();
        } else if (reason instanceof TransactionFailureReason.PinEntranceCanceled) {
            return new CardPaymentResult.Canceled();
        } else if (reason instanceof TransactionFailureReason.CanceledByUser) {
            return new CardPaymentResult.Canceled();
        } else if (reason instanceof TransactionFailureReason.CanceledByReader) {
            return new CardPaymentResult.Canceled();
        } else if (reason instanceof TransactionFailureReason.SignatureTimeout) {
            return new CardPaymentResult.Canceled();
        } else if (reason instanceof TransactionFailureReason.SignatureCanceled) {
            return new CardPaymentResult.Canceled();
        } else {
            // Reached for null or for any TransactionFailureReason subtype not listed above, so a
            // subtype with no branch here makes this method throw.
            throw new NoWhenBranchMatchedException();
        }
    }
}
