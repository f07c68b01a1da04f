/*
 * Base class for the payment screens. Each subclass shares one payment view model scoped to the
 * hosting activity, so every screen in that activity sees the same transaction state. Once a view
 * exists, the base observes the model's transaction state and routes each State subtype to its own
 * on* hook. Each hook does nothing by default, so a subclass overrides only the states it shows.
 * Screens send user actions back through viewIntent. A reader background value is passed from one
 * screen to the next through fragment arguments: prepareArguments writes the current screen's
 * value and previousReaderBackground reads it back.
 */
package com.zalsavel.payments.android.ui.payment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.Observer;

import com.zalsavel.payments.android.models.payment.PaymentViewModel;
import com.zalsavel.payments.android.payment.InstallmentOption;
import com.zalsavel.payments.android.payment.TransactionInfo;
import com.zalsavel.payments.android.ui.util.FormatterKt;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public abstract class PaymentFragment extends Fragment {

    /**
     * The view model is created or fetched from the store only on the first getViewModel call,
     * which needs the fragment to be attached because the store comes from requireActivity.
     */
    private final Lazy viewModel$delegate;
    private final Observer<PaymentViewModel.State> stateObserver;

    public PaymentFragment() {

        // Supplies the hosting activity as the view model store owner; requireActivity throws
        // IllegalStateException if it is called while the fragment is not attached.
        final class ActivityProvider extends Lambda<FragmentActivity> implements Function0<FragmentActivity> {
            ActivityProvider() {
                super(0);
            }

            @Override
            public FragmentActivity invoke() {
                return getOwnerActivity();
            }

            public final FragmentActivity getOwnerActivity() {
                return requireActivity();
            }
        }

        // The view model store is taken from the hosting activity
        Function0<FragmentActivity> ownerProducer = new ActivityProvider();
        // A null factory producer lets the lifecycle library fall back to the fragment's default
        // view model factory.
        final Function0 factoryProducer = null;
        // The class passed here must match the cast in getViewModel, otherwise that cast fails at
        // runtime.
        this.viewModel$delegate = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(CardPaymentViewModel.class), new PaymentViewModelStoreProvider(ownerProducer), factoryProducer);

        // Dispatches through a fixed chain of instanceof checks, so at most one hook runs per
        // emission; a null state, or one matching none of these types, falls through every check
        // and is ignored.
        stateObserver = state -> {
            if (state instanceof PaymentViewModel.State.RequirementsDenied) {
                onRequirementsDenied((PaymentViewModel.State.RequirementsDenied) state);
            } else if (state instanceof PaymentViewModel.State.ConnectReader) {
                onConnectReader((PaymentViewModel.State.ConnectReader) state);
            } else if (state instanceof PaymentViewModel.State.ConnectingToReader) {
                onConnectingToReader((PaymentViewModel.State.ConnectingToReader) state);
            } else if (state instanceof PaymentViewModel.State.ReaderIsSwitchedOff) {
                onReaderIsSwitchedOff((PaymentViewModel.State.ReaderIsSwitchedOff) state);
            } else if (state instanceof PaymentViewModel.State.WakingUpReader) {
                onWakingUpReader((PaymentViewModel.State.WakingUpReader) state);
            } else if (state instanceof PaymentViewModel.State.ReaderUpdating) {
                onReaderUpdating((PaymentViewModel.State.ReaderUpdating) state);
            } else if (state instanceof PaymentViewModel.State.UpdateFailed) {
                onUpdateFailed((PaymentViewModel.State.UpdateFailed) state);
            } else if (state instanceof PaymentViewModel.State.ReaderRebooting) {
                onReaderRebooting((PaymentViewModel.State.ReaderRebooting) state);
            } else if (state instanceof PaymentViewModel.State.SelectInstallment) {
                onSelectInstallment((PaymentViewModel.State.SelectInstallment) state);
            } else if (state instanceof PaymentViewModel.State.WaitingForGratuity) {
                onWaitingForGratuity((PaymentViewModel.State.WaitingForGratuity) state);
            } else if (state instanceof PaymentViewModel.State.WrongGratuityValue) {
                onWrongGratuityValue((PaymentViewModel.State.WrongGratuityValue) state);
            } else if (state instanceof PaymentViewModel.State.StartingTransaction) {
                onStartingTransaction((PaymentViewModel.State.StartingTransaction) state);
            } else if (state instanceof PaymentViewModel.State.PresentCard) {
                onPresentCard((PaymentViewModel.State.PresentCard) state);
            } else if (state instanceof PaymentViewModel.State.CardPresented) {
                onCardPresented((PaymentViewModel.State.CardPresented) state);
            } else if (state instanceof PaymentViewModel.State.PaymentAppsList) {
                onPaymentAppsList((PaymentViewModel.State.PaymentAppsList) state);
            } else if (state instanceof PaymentViewModel.State.PinEntrance) {
                onPinEntrance((PaymentViewModel.State.PinEntrance) state);
            } else if (state instanceof PaymentViewModel.State.WrongPinEntered) {
                onWrongPinEntered((PaymentViewModel.State.WrongPinEntered) state);
            } else if (state instanceof PaymentViewModel.State.Authorizing) {
                onAuthorizing((PaymentViewModel.State.Authorizing) state);
            } else if (state instanceof PaymentViewModel.State.RequireSignature) {
                onRequireSignature((PaymentViewModel.State.RequireSignature) state);
            } else if (state instanceof PaymentViewModel.State.UploadingSignature) {
                onUploadingSignature((PaymentViewModel.State.UploadingSignature) state);
            } else if (state instanceof PaymentViewModel.State.WaitingCardRemoval) {
                onWaitingCardRemoval((PaymentViewModel.State.WaitingCardRemoval) state);
            } else if (state instanceof PaymentViewModel.State.Completed) {
                onCompleted((PaymentViewModel.State.Completed) state);
            } else if (state instanceof PaymentViewModel.State.Failed) {
                onFailed((PaymentViewModel.State.Failed) state);
            } else if (state instanceof PaymentViewModel.State.Canceling) {
                onCanceling(( PaymentViewModel.State.Canceling) state);
            }
        };
    }

    @Override
    public void onViewCreated(View containerView, Bundle savedInstanceState) {
        super.onViewCreated(containerView, savedInstanceState);
        // LiveData delivers values only while the owner is at least started, so hooks run after
        // onViewCreated has returned and the subclass has set its views; the fragment itself is
        // the lifecycle owner here.
        getViewModel()
                .getTransactionState()
                .observe(this, stateObserver);
    }

    /**
     * Forwards a user action to the view model; any Cancel intent is replaced by
     * CardPaymentViewModel's own Cancel singleton, and every other intent passes through
     * unchanged.
     */
    protected final void viewIntent(final PaymentViewModel.ViewIntent intent) {
        if (intent instanceof PaymentViewModel.ViewIntent.Cancel) {
            getViewModel().intent(CardPaymentViewModel.ViewIntent.Cancel.INSTANCE);
        } else {
            getViewModel().intent(intent);
        }
    }

    /**
     * The default hooks below are no-ops; a subclass overrides only the ones for states it
     * displays, and LiveData calls them on the main thread.
     */
    protected void onCanceling(PaymentViewModel.State.Canceling state) {
        // Nothing to do here
    }

    protected void onRequirementsDenied(PaymentViewModel.State.RequirementsDenied state) {
        // Nothing to do here
    }

    protected void onConnectReader(PaymentViewModel.State.ConnectReader state) {
        // Nothing to do here
    }

    protected void onConnectingToReader(PaymentViewModel.State.ConnectingToReader state) {
        // Nothing to do here
    }

    protected void onReaderIsSwitchedOff(PaymentViewModel.State.ReaderIsSwitchedOff state) {
        // Nothing to do here
    }

    protected void onWakingUpReader(PaymentViewModel.State.WakingUpReader state) {
        // Nothing to do here
    }

    protected void onReaderUpdating(PaymentViewModel.State.ReaderUpdating state) {
        // Nothing to do here
    }

    protected void onUpdateFailed(PaymentViewModel.State.UpdateFailed state) {
        // Nothing to do here
    }

    protected void onReaderRebooting(PaymentViewModel.State.ReaderRebooting state) {
        // Nothing to do here
    }

    protected void onSelectInstallment(PaymentViewModel.State.SelectInstallment state) {
        // Nothing to do here
    }

    protected void onWaitingForGratuity(PaymentViewModel.State.WaitingForGratuity state) {
        // Nothing to do here
    }

    protected void onWrongGratuityValue(PaymentViewModel.State.WrongGratuityValue state) {
        // Nothing to do here
    }

    protected void onStartingTransaction(PaymentViewModel.State.StartingTransaction state) {
        // Nothing to do here
    }

    protected void onPresentCard(PaymentViewModel.State.PresentCard state) {
        // Nothing to do here
    }

    protected void onCardPresented(PaymentViewModel.State.CardPresented state) {
        // Nothing to do here
    }

    protected void onPaymentAppsList(PaymentViewModel.State.PaymentAppsList state) {
        // Nothing to do here
    }

    protected void onPinEntrance(PaymentViewModel.State.PinEntrance state) {
        // Nothing to do here
    }

    protected void onWrongPinEntered(PaymentViewModel.State.WrongPinEntered state) {
        // Nothing to do here
    }

    protected void onAuthorizing(PaymentViewModel.State.Authorizing state) {
        // Nothing to do here
    }

    protected void onRequireSignature(PaymentViewModel.State.RequireSignature state) {
        // Nothing to do here
    }

    protected void onUploadingSignature(PaymentViewModel.State.UploadingSignature state) {
        // Nothing to do here
    }

    protected void onWaitingCardRemoval(PaymentViewModel.State.WaitingCardRemoval state) {
        // Nothing to do here
    }

    protected void onCompleted(PaymentViewModel.State.Completed state) {
        // Nothing to do here
    }

    protected void onFailed(PaymentViewModel.State.Failed state) {
        // Nothing to do here
    }

    /**
     * Returns the value that prepareArguments stored in the bundle used as this fragment's
     * arguments, or -1 when there are no arguments or the key is absent.
     */
    protected final @PreviousReaderBackground
    int previousReaderBackground() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getInt("com::zalsavel::PaymentFragment::ARGUMENT_PREVIOUS_BACKGROUND", -1);
        } else {
            return -1;
        }
    }

    /**
     * The value this screen passes on to the next one; it is -1 by default, the same as the "none"
     * result of previousReaderBackground.
     */
    public int currentReaderBackground() {
        return -1;
    }

    public void onDetaching() {
        // Nothing to do here
    }

    /**
     * Writes currentReaderBackground under the same key that previousReaderBackground reads, so
     * the bundle has to become the next fragment's arguments for the value to arrive; the bundle
     * must not be null.
     */
    public final void prepareArguments(Bundle arguments) {
        arguments.putInt("com::zalsavel::PaymentFragment::ARGUMENT_PREVIOUS_BACKGROUND", currentReaderBackground());
    }

    /**
     * Builds the installment suffix, or returns null when the transaction has no installment
     * option, which callers use to hide that line. Example: with 3 installments the result is "( 3
     * x " plus the currency-formatted amount divided by 3 plus " )"; the division follows the
     * numeric type of the amount.
     */
    protected final String formatInstallments(TransactionInfo transactionInfo) {
        final InstallmentOption option = transactionInfo.getInstallmentOption();
        return option != null
               ? "( " + option.getInstallments() + " x " + FormatterKt.formatCurrency(transactionInfo.getCurrency(), transactionInfo.getAmount() / option.getInstallments()) + " )"
               : null;
    }

    /**
     * Resolves the lazy view model on the first call; calling it before the fragment is attached
     * fails in requireActivity.
     */
    protected final CardPaymentViewModel getViewModel() {
        return (CardPaymentViewModel) viewModel$delegate.getValue();
    }
}
