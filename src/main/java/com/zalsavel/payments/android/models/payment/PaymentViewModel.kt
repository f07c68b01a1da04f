/*
 * Defines what a card payment screen's model accepts and exposes. The UI sends ViewIntent values
 * through intent and reads state, which holds one of the State kinds declared here. Intents form a
 * closed sealed set. States are open interfaces that an implementation, such as the one create
 * returns, provides. Most states carry the running payment's TransactionInfo and the selected
 * reader's info, and a subset is also tagged with the CancelableState marker.
 */
package com.zalsavel.payments.android.models.payment

import com.zalsavel.payments.android.models.ViewModel
import com.zalsavel.payments.android.payment.CardEntryMode
import com.zalsavel.payments.android.payment.CardInfo
import com.zalsavel.payments.android.payment.GratuityRequestType
import com.zalsavel.payments.android.payment.GratuityValueError
import com.zalsavel.payments.android.payment.InstallmentOption
import com.zalsavel.payments.android.payment.MerchantInfo
import com.zalsavel.payments.android.payment.PurchaseInfo
import com.zalsavel.payments.android.payment.SelectedReaderInfo
import com.zalsavel.payments.android.payment.Signature
import com.zalsavel.payments.android.payment.Transaction
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.TransactionReference
import com.zalsavel.payments.android.payment.TransactionsManager
import com.zalsavel.payments.android.readers.core.Requirement
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError

interface PaymentViewModel : ViewModel<PaymentViewModel.State, PaymentViewModel.ViewIntent> {
    /**
     * Sealed, so a when over ViewIntent can be exhaustive without an else branch, and a new intent
     * must then be handled in every such when.
     */
    sealed class ViewIntent {

        /**
         * Stop and Cancel are singletons without data, so they compare by identity and print as
         * their names.
         */
        object Stop : ViewIntent() {
            override fun toString() = "Stop"
        }

        object Cancel : ViewIntent() {
            override fun toString() = "Cancel"
        }

        /**
         * Parameters are ordered amount, reference, features. amount and features are both
         * long, so swapping them still compiles. Prints only the name, so logging this intent
         * never shows the amount, reference or features.
         */
        class Start(val amount: Long, val reference: TransactionReference, val features: Long) : ViewIntent() {
            override fun toString() = "Start"
        }

        /**
         * Like every intent here, toString gives only the class name, so logging an intent never
         * shows the signature, the chosen option or the app number.
         */
        class UploadSignature(val signature: Signature) : ViewIntent() {
            override fun toString() = "UploadSignature"
        }

        class SelectInstallment(val option: InstallmentOption) : ViewIntent() {
            override fun toString() = "SelectInstallment"
        }

        class SelectApp(val app: Int) : ViewIntent() {
            override fun toString() = "SelectApp"
        }
    }

    /**
     * Not sealed, so a when over State needs an else branch. Because each kind is an interface,
     * one object may implement several kinds. Initial, Loading and Canceling carry no data at all.
     */
    interface State {
        interface Initial : State

        interface Loading : State

        interface ConnectingToReader : CancelableState, State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        interface ReservingReader : CancelableState, State {
            val info: TransactionInfo

            val tag: String
        }

        interface ConnectReader : CancelableState, State {
            val info: TransactionInfo
        }

        interface ReaderIsSwitchedOff : CancelableState, State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        interface WakingUpReader : CancelableState, State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        interface WaitingForReader : CancelableState, State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        /**
         * progress is a plain Int, and nothing in this interface bounds its range.
         */
        interface ReaderUpdating : CancelableState, State {
            val progress: Int

            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        /**
         * Keeps the reader and transaction info next to the update error, so a screen showing the
         * failure still has both.
         */
        interface UpdateFailed : CancelableState, State {
            val cardReaderInfo: SelectedReaderInfo

            val error: UpdateReaderError

            val info: TransactionInfo
        }

        interface ReaderRebooting : CancelableState, State {

            val cardReaderInfo: SelectedReaderInfo

            val info: TransactionInfo
        }

        interface SelectInstallment : CancelableState, State {
            val options: List<InstallmentOption>

            val info: TransactionInfo
        }

        interface SelectingInstallment : CancelableState, State {
            val info: TransactionInfo

            val option: InstallmentOption
        }

        interface WaitingForGratuity : CancelableState, State {
            val mode: GratuityRequestType

            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        interface WrongGratuityValue : CancelableState, State {
            val mode: GratuityRequestType

            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo

            val error: GratuityValueError
        }

        interface StartingTransaction : CancelableState, State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        interface PresentCard : CancelableState, State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        interface CardPresented : State {
            val info: TransactionInfo

            val cardEntryMode: CardEntryMode

            val cardReaderInfo: SelectedReaderInfo
        }

        /**
         * apps is a list of plain names. PaymentAppsList is cancelable, while
         * SelectingPaymentsApp, which holds an appIndex, is not.
         */
        interface PaymentAppsList : CancelableState, State {
            val apps: List<String>

            val cardEntryMode: CardEntryMode

            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        interface SelectingPaymentsApp : State {
            val info: TransactionInfo

            val cardEntryMode: CardEntryMode

            val cardReaderInfo: SelectedReaderInfo

            val appIndex: Int
        }

        /**
         * digits and canSkipPinEntrance come with the state, so the PIN screen reads them here
         * rather than from the reader.
         */
        interface PinEntrance : CancelableState, State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo

            val canSkipPinEntrance: Boolean

            val digits: Int
        }

        /**
         * Unlike PinEntrance, this state has no digits and is not cancelable. lastAttempt and
         * canSkipPinEntrance are independent flags.
         */
        interface WrongPinEntered : State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo

            val lastAttempt: Boolean

            val canSkipPinEntrance: Boolean
        }

        interface Authorizing : State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        interface RequireSignature : CancelableState, State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo

            val cardInfo: CardInfo

            val merchantInfo: MerchantInfo
        }

        interface UploadingSignature : State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        interface WaitingCardRemoval : State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo
        }

        /**
         * Pairs the transaction and reader info with the Transaction.ResultPayload of the finished
         * payment.
         */
        interface Completed : State {
            val info: TransactionInfo

            val cardReaderInfo: SelectedReaderInfo

            val result: Transaction.ResultPayload
        }

        /**
         * Carries only the reason, without TransactionInfo or reader info, so a UI showing a
         * failure cannot read the amount from this state.
         */
        interface Failed : State {
            val reason: TransactionFailureReason
        }

        interface Canceling : State

        /**
         * Holds PurchaseInfo rather than TransactionInfo, together with the Requirement values
         * this state lists.
         */
        interface RequirementsDenied : CancelableState, State {
            val info: PurchaseInfo

            val requirements: List<Requirement>
        }
    }


    /**
     * A marker with no members, useful only in type checks. Of the states above, Initial, Loading,
     * CardPresented, SelectingPaymentsApp, WrongPinEntered, Authorizing, UploadingSignature,
     * WaitingCardRemoval, Completed, Failed and Canceling do not implement it.
     */
    interface CancelableState

    /**
     * Each call builds a new PaymentViewModelImpl over the given manager, so callers that need one
     * shared model must keep the returned instance themselves.
     */
    companion object {
        fun create(manager: TransactionsManager): PaymentViewModel {
            return PaymentViewModelImpl(manager)
        }
    }
}
