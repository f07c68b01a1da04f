package com.zalsavel.payments.android.payment

import android.os.Parcelable
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Requirement
import com.zalsavel.payments.android.readers.core.RequirementsChecker
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.update.UpdateReaderError
import java.util.UUID
import com.zalsavel.android.commons.state.State as Observable

/**
 * One card payment: its states (see TransactionImpl for the transitions), the actions that drive
 * it, and the result handed back to the merchant app.
 */
interface Transaction {

    val id: UUID

    val reference: TransactionReference

    val state: Observable<State>

    fun action(action: Action)

    /** The approved payment as the merchant app receives it. */
    interface ResultPayload : Parcelable {
        val amount: Long
        val gratuityAmount: Long?
        val cardType: String?
        val tsi: String?
        val cardPaymentEntryMode: String?
        val tvr: String?
        val cardIssuingBank: String?
        val maskedPan: String?
        val applicationName: String?
        val applicationIdentifier: String?
        val authorizationCode: String?
        val installmentAmount: Long?
        val nrOfInstallments: Int?
        val mxFiid: String?
        val mxCardType: String?
        val cardHash: String?
        val reference: TransactionReference?
    }

    sealed class State {
        object Initial : State()
        class CheckingRequirements(val info: PurchaseInfo) : State()
        class RequirementsDenied(val info: PurchaseInfo, val requirements: List<Requirement>) : State()
        class LoadingPaymentInfo(val info: PurchaseInfo) : State()
        class LoadingReaders(val info: TransactionInfo, val excludedReaders: Set<String>) : State()
        class NoReaderAvailable(val info: TransactionInfo, val excludedReaders: Set<String>) : State()
        class SelectReader(
            val info: TransactionInfo,
            val readers: List<AvailableReader>,
            val excludedReaders: Set<String>
        ) : State()
        class ReservingReader(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val excludedReaders: Set<String>,
            val reader: Reader
        ) : State()
        class WaitingReaderConnected(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val excludedReaders: Set<String>,
            val timeoutAt: Long,
            val reader: Reader
        ) : State()
        class WaitingReaderTurnedOn(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val excludedReaders: Set<String>,
            val timeoutAt: Long,
            val reader: Reader
        ) : State()
        class ReaderUpdating(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val progress: Int,
            val reader: Reader
        ) : State()
        class UpdateFailed(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val error: UpdateReaderError,
            val reader: Reader
        ) : State()
        class ReaderRebooting(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State()
        class WakingUpReader(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State()
        class Preparing(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State()
        class WaitingForGratuity(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val mode: GratuityRequestType,
            val reader: Reader
        ) : State()
        class WrongGratuityValue(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val mode: GratuityRequestType,
            val error: GratuityValueError,
            val reader: Reader
        ) : State()
        class SelectInstallment(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val options: List<InstallmentOption>,
            val reader: Reader
        ) : State()
        class SelectingInstallment(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val option: InstallmentOption,
            val reader: Reader
        ) : State()
        class Initializing(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State()
        class PresentCard(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State()
        class CardPresented(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val reader: Reader
        ) : State()
        class PaymentAppList(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val apps: List<CardPaymentApp>,
            val reader: Reader
        ) : State()
        class SelectingPaymentApp(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val app: CardPaymentApp,
            val reader: Reader
        ) : State()
        class PinEntrance(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val canSkipPin: Boolean,
            val digits: Int,
            val reader: Reader
        ) : State()
        class WrongPinEntered(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val lastAttempt: Boolean,
            val canSkipPin: Boolean,
            val reader: Reader
        ) : State()
        class Authorizing(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val reader: Reader
        ) : State()
        class RemoveCard(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val payload: TransactionApprovedPayload,
            val reader: Reader
        ) : State()
        class RequireSignature(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val cardInfo: CardInfo,
            val merchantInfo: MerchantInfo,
            val reader: Reader
        ) : State()
        class UploadingSignature(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val signature: Signature,
            val reader: Reader
        ) : State()
        class Canceling(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, val reader: Reader) : State()
        class Completed(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val result: ResultPayload,
            val payload: TransactionApprovedPayload
        ) : State()
        class Failed(val info: PurchaseInfo, val reason: TransactionFailureReason) : State()

        override fun toString(): String = javaClass.simpleName
    }

    sealed class Action {
        class Start(val info: PurchaseInfo) : Action()
        object RequirementsGranted : Action()
        class RequirementsDenied(val requirements: List<Requirement>) : Action()
        class PaymentInfoValue(val info: PaymentInfo) : Action()
        class AvailableReaders(val readers: List<AvailableReader>) : Action()
        object NotInitialized : Action()
        class SelectReader(val tag: String) : Action()
        class UpdateReaderState(val state: ReaderState) : Action()
        class SelectInstallment(val option: InstallmentOption) : Action()
        class SelectPaymentsApp(val appIndex: Int) : Action()
        class UploadSignature(val signature: Signature) : Action()
        object RebootTimeout : Action()
        object Cancel : Action()

        override fun toString(): String = javaClass.simpleName
    }

    companion object {
        @JvmStatic
        fun create(
            id: UUID,
            reference: TransactionReference,
            userConfigState: Observable<UserConfig>,
            provider: AvailableReadersProvider,
            reporter: TransactionAnalyticsReporter,
            checker: RequirementsChecker,
            translations: Translations
        ): Transaction = TransactionImpl(
            id, reference, userConfigState, reporter, provider, translations, Platform.clock, checker,
            TransactionsManager.Companion.getEventsLoop()
        )
    }
}
