/*
 * Wraps a PaymentRefundsViewModel in an androidx ViewModel so it lives in the activity's
 * ViewModelStore. Its state is converted once into a shared LiveData, and each view intent is
 * passed through unchanged.
 */
package com.zalsavel.payments.android.ui.refunds;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.zalsavel.android.commons.ext.state.StateExtKt;
import com.zalsavel.payments.android.models.refunds.PaymentRefundsViewModel;

public final class RefundsViewModel extends ViewModel {
    private final PaymentRefundsViewModel viewModel = new PaymentRefundsViewModel();

    private final LiveData<PaymentRefundsViewModel.State> state = StateExtKt.toLiveData(viewModel.getState());

    public LiveData<PaymentRefundsViewModel.State> getState() {
        return state;
    }

    public void viewIntent(PaymentRefundsViewModel.ViewIntent viewIntent) {
        viewModel.intent(viewIntent);
    }
}
