/*
 * Turns payment-model states into a small screen state that decides what a cancel request does:
 * nothing, finish, cancel at once, or first show a confirmation prompt. The model's state stream
 * is observed from construction until onCleared. Each value is mapped through State.update into
 * _state, which the screen reads as LiveData next to the raw model state. Screen intents are
 * reduced against the current state by the extension functions below, and two of those paths send
 * Cancel back to the model.
 */
package com.zalsavel.payments.android.ui.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.zalsavel.android.commons.ext.state.StateExtKt
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.sdk.ZalsaVelSDK

class CardPaymentViewModel : ViewModel() {

    /**
     * PromptVisible wraps the state that was current when the confirmation prompt opened, so
     * dismissing the prompt can return to it.
     */
    sealed class State {
        object NotAvailable : State()
        object PromptNeeded : State()
        object NoPromptNeeded : State()
        object CanFinish : State()
        class PromptVisible(val state: State) : State()
        object Finished : State()
    }

    sealed class ViewIntent {
        object Cancel : ViewIntent()
        object DismissTransactionCancel : ViewIntent()
        object ConfirmTransactionCancel : ViewIntent()
    }

    private val _state = MutableState.create<State>(State.NotAvailable)
    private val model = PaymentViewModel.Companion.create(ZalsaVelSDK.INSTANCE.transactionsManager)

    val state: LiveData<State> = StateExtKt.toLiveData(_state)

    val transactionState: LiveData<PaymentViewModel.State> = StateExtKt.toLiveData(model.state)

    /**
     * Each model update is folded into the current screen state rather than replacing it, so an
     * open prompt survives model changes.
     */
    private val observer = object : StateObserver<PaymentViewModel.State> {
        override fun onNext(value: PaymentViewModel.State) {
            _state.update { currentState ->
                currentState.update(value)
            }
        }
    }

    init {
        model.state.addObserver(observer)
    }

    override fun onCleared() {
        super.onCleared()
        // Detaches the observer so the model no longer calls into this cleared view model.
        model.state.removeObserver(observer)
    }

    /**
     * Model-level intents skip the screen state and go straight to the model.
     */
    fun intent(intent: PaymentViewModel.ViewIntent) {
        model.intent(intent)
    }

    fun intent(intent: ViewIntent) {
        when (intent) {
            ViewIntent.Cancel -> _state.update { currentState -> currentState.cancel() }
            ViewIntent.DismissTransactionCancel -> _state.update { currentState -> currentState.dismissTransactionCancel() }
            ViewIntent.ConfirmTransactionCancel -> _state.update { currentState -> currentState.confirmTransactionCancel() }
        }
    }

    private fun State.update(state: PaymentViewModel.State): State {

        // Initial and Loading return early and keep the current state, including an open prompt.
        // Branches are tried in order, so a value matching one of the named states is mapped there
        // before the CancelableState check; anything else becomes NotAvailable.
        val updatedState = when (state) {
            is PaymentViewModel.State.Initial  -> return this
            is PaymentViewModel.State.Loading  -> return this
            is PaymentViewModel.State.SelectInstallment -> State.NoPromptNeeded
            is PaymentViewModel.State.RequireSignature -> State.PromptNeeded
            is PaymentViewModel.State.PinEntrance -> State.PromptNeeded
            is PaymentViewModel.State.PaymentAppsList -> State.NoPromptNeeded
            is PaymentViewModel.State.Completed ->  State.CanFinish
            is PaymentViewModel.State.Failed ->  State.CanFinish
            is PaymentViewModel.CancelableState -> State.NoPromptNeeded
            else -> State.NotAvailable
        }

        // An open prompt is kept by rewrapping the new state, e.g. PromptVisible(PromptNeeded)
        // plus Completed gives PromptVisible(CanFinish); NotAvailable always closes it.
        return when {
            updatedState == State.NotAvailable -> updatedState
            this is State.PromptVisible -> State.PromptVisible(updatedState)
            else -> updatedState
        }
    }

    /**
     * With no prompt needed, the model is cancelled at once and the screen waits for its next
     * state; PromptNeeded opens the prompt instead; an open prompt or Finished ignores repeated
     * cancels.
     */
    private fun State.cancel(): State {
        return when (this) {
            State.NotAvailable -> this
            State.CanFinish -> State.Finished
            State.NoPromptNeeded -> {
                model.intent(PaymentViewModel.ViewIntent.Cancel)
                State.NotAvailable
            }
            State.PromptNeeded -> {
                State.PromptVisible(this)
            }
            is State.PromptVisible, State.Finished -> this
        }
    }

    /**
     * Only acts while the prompt is open; if the wrapped state could already finish, the screen
     * finishes without cancelling the model.
     */
    private fun State.confirmTransactionCancel(): State {
        if (this is State.PromptVisible) {
            if (state is State.CanFinish) {
                return State.Finished
            }

            // Returning NotAvailable closes the prompt until the model reports a new state.
            if (state != State.NotAvailable) {
                model.intent(PaymentViewModel.ViewIntent.Cancel)
            }

            return State.NotAvailable
        }

        return this
    }

    /**
     * Closing the prompt restores the wrapped state, which update kept current while the prompt
     * was open.
     */
    private fun State.dismissTransactionCancel(): State {
        return if (this is State.PromptVisible) {
            this.state
        } else {
            this
        }
    }
}
