package com.zalsavel.payments.android.models.payment;

import com.zalsavel.payments.android.models.ViewModel;
import com.zalsavel.payments.android.payment.CardEntryMode;
import com.zalsavel.payments.android.payment.CardInfo;
import com.zalsavel.payments.android.payment.GratuityRequestType;
import com.zalsavel.payments.android.payment.GratuityValueError;
import com.zalsavel.payments.android.payment.InstallmentOption;
import com.zalsavel.payments.android.payment.MerchantInfo;
import com.zalsavel.payments.android.payment.PurchaseInfo;
import com.zalsavel.payments.android.payment.SelectedReaderInfo;
import com.zalsavel.payments.android.payment.Signature;
import com.zalsavel.payments.android.payment.Transaction;
import com.zalsavel.payments.android.payment.TransactionFailureReason;
import com.zalsavel.payments.android.payment.TransactionInfo;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.payment.TransactionsManager;
import com.zalsavel.payments.android.readers.core.Requirement;
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError;

import java.util.List;

/**
 * Payment model. Start begins a payment, and the states describe its phases, ending in Completed
 * or Failed.
 */
public interface PaymentViewModel extends ViewModel<PaymentViewModel.State, PaymentViewModel.ViewIntent> {
    /**
     * The private constructor keeps the set of intents closed: only classes nested here can extend
     * ViewIntent.
     */
    @SuppressWarnings("unused") abstract class ViewIntent {
        private ViewIntent() {}

        final public static class Stop extends ViewIntent {
            /**
             * Stop holds no data, so there is a single shared instance. equals is not overridden,
             * so comparisons are by identity.
             */
            public static final Stop INSTANCE = new Stop();

            private Stop() {}

            @Override public String toString() {
                return "Stop";
            }
        }

        final public static class Cancel extends ViewIntent {
            public static final Cancel INSTANCE = new Cancel();

            private Cancel() {}

            @Override public String toString() {
                return "Cancel";
            }
        }

        final public static class Start extends ViewIntent {

            private final long amount;
            private final long features;
            private final TransactionReference reference;

            /**
             * Parameters are ordered amount, reference, features. amount and features are both
             * long, so swapping them still compiles.
             */
            public Start(long amount, TransactionReference reference, long features) {
                this.amount = amount;
                this.reference = reference;
                this.features = features;
            }

            public long getAmount() {
                return amount;
            }

            public TransactionReference getReference() {
                return reference;
            }

            public long getFeatures() {
                return features;
            }

            /**
             * Prints only the name, so logging this intent never shows the amount, reference or
             * features.
             */
            @Override public String toString() {
                return "Start";
            }
        }

        final public static class UploadSignature extends ViewIntent {
            private final Signature signature;

            public UploadSignature(Signature signature) {
                this.signature = signature;
            }

            public Signature getSignature() {
                return signature;
            }

            /**
             * Prints only the name; the signature is left out.
             */
            @Override public String toString() {
                return "UploadSignature";
            }
        }

        final public static class SelectInstallment extends ViewIntent {
            private final InstallmentOption option;

            public SelectInstallment(InstallmentOption option) {
                this.option = option;
            }

            public InstallmentOption getOption() {
                return option;
            }

            @Override public String toString() {
                return "SelectInstallment";
            }
        }

        final public static class SelectApp extends ViewIntent {
            private final int app;

            public SelectApp(int app) {
                this.app = app;
            }

            public int getApp() {
                return app;
            }

            @Override public String toString() {
                return "SelectApp";
            }
        }
    }

    /**
     * States a UI renders. Only those that also extend CancelableState carry the cancel marker.
     * CardPresented, SelectingPaymentsApp, WrongPinEntered, Authorizing, UploadingSignature,
     * WaitingCardRemoval, Completed, Failed and Canceling do not.
     */
    @SuppressWarnings("unused") interface State {
        interface Initial extends State {}

        interface Loading extends State {}

        interface ConnectingToReader extends CancelableState, State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        /**
         * Carries a tag instead of reader info.
         */
        interface ReservingReader extends CancelableState, State {
            TransactionInfo getInfo();

            String getTag();
        }

        /**
         * Carries only the transaction info, with no reader info.
         */
        interface ConnectReader extends CancelableState, State {
            TransactionInfo getInfo();
        }

        interface ReaderIsSwitchedOff extends CancelableState, State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        interface WakingUpReader extends CancelableState, State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        interface WaitingForReader extends CancelableState, State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        interface ReaderUpdating extends CancelableState, State {
            int getProgress();

            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        interface UpdateFailed extends CancelableState, State {
            SelectedReaderInfo getCardReaderInfo();

            UpdateReaderError getError();

            TransactionInfo getInfo();
        }

        interface ReaderRebooting extends CancelableState, State {

            SelectedReaderInfo getCardReaderInfo();

            TransactionInfo getInfo();
        }

        interface SelectInstallment extends CancelableState, State {
            List<InstallmentOption> getOptions();

            TransactionInfo getInfo();
        }

        interface SelectingInstallment extends CancelableState, State {
            TransactionInfo getInfo();

            InstallmentOption getOption();
        }

        interface WaitingForGratuity extends CancelableState, State {
            GratuityRequestType getMode();

            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        interface WrongGratuityValue extends CancelableState, State {
            GratuityRequestType getMode();

            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();

            GratuityValueError getError();
        }

        interface StartingTransaction extends CancelableState, State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        interface PresentCard extends CancelableState, State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        /**
         * Not cancelable, unlike PresentCard before it.
         */
        interface CardPresented extends State {
            TransactionInfo getInfo();

            CardEntryMode getCardEntryMode();

            SelectedReaderInfo getCardReaderInfo();
        }

        interface PaymentAppsList extends CancelableState, State {
            List<String> getApps();

            CardEntryMode getCardEntryMode();

            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        /**
         * Not cancelable, unlike PaymentAppsList. getAppIndex is an int, like the value in the
         * SelectApp intent.
         */
        interface SelectingPaymentsApp extends State {
            TransactionInfo getInfo();

            CardEntryMode getCardEntryMode();

            SelectedReaderInfo getCardReaderInfo();

            int getAppIndex();
        }

        interface PinEntrance extends CancelableState, State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();

            boolean getCanSkipPinEntrance();

            int getDigits();
        }

        /**
         * Not cancelable, unlike PinEntrance.
         */
        interface WrongPinEntered extends State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();

            boolean getLastAttempt();

            boolean getCanSkipPinEntrance();
        }

        interface Authorizing extends State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        interface RequireSignature extends CancelableState, State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();

            CardInfo getCardInfo();

            MerchantInfo getMerchantInfo();
        }

        interface UploadingSignature extends State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        interface WaitingCardRemoval extends State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();
        }

        interface Completed extends State {
            TransactionInfo getInfo();

            SelectedReaderInfo getCardReaderInfo();

            Transaction.ResultPayload getResult();
        }

        /**
         * Carries only the reason, with no transaction or reader info.
         */
        interface Failed extends State {
            TransactionFailureReason getReason();
        }

        interface Canceling extends State {}

        /**
         * Carries PurchaseInfo rather than TransactionInfo, together with the requirements that
         * were denied.
         */
        interface RequirementsDenied extends CancelableState, State {
            PurchaseInfo getInfo();

            List<Requirement> getRequirements();
        }
    }

    /**
     * A marker with no members; only whether a state implements it matters.
     */
    interface CancelableState {}

    @SuppressWarnings("unused") final class Companion {

        private Companion() {}

        public final PaymentViewModel create(TransactionsManager manager) {
            // Each call builds a new model around the given manager.
            return new PaymentViewModelImpl(manager);
        }

        static final Companion INSTANCE = new Companion();
    }

    // Qualified to avoid a self-reference in the initializer
    Companion Companion = PaymentViewModel.Companion.INSTANCE;
}
