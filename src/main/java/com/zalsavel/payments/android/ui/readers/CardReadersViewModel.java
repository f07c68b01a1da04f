/*
 * Adapts a ReadersSettingsViewModel built on the SDK pairing manager into an AndroidX ViewModel,
 * so it lives as long as the screen's ViewModel scope. Construction sends Start and caches the
 * state, intents pass straight through, and onCleared sends Stop when the scope ends.
 */
package com.zalsavel.payments.android.ui.readers;

import com.zalsavel.android.commons.state.State;
import com.zalsavel.payments.android.models.ViewModel;
import com.zalsavel.payments.android.models.readers.ReadersSettingsViewModel;
import com.zalsavel.payments.android.sdk.ZalsaVelSDK;

public final class CardReadersViewModel extends androidx.lifecycle.ViewModel implements ViewModel<ReadersSettingsViewModel.State, ReadersSettingsViewModel.ViewIntent> {
    private final ReadersSettingsViewModel viewModel = new ReadersSettingsViewModel(ZalsaVelSDK.INSTANCE.getPairingManager());
    private final State<ReadersSettingsViewModel.State> state;

    public CardReadersViewModel() {
        // Start is sent before the state is read, so the cached state belongs to a model that has
        // already started.
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.Start.INSTANCE);
        state = viewModel.getState();
    }

    @Override
    public State<ReadersSettingsViewModel.State> getState() {
        return state;
    }

    @Override
    public void intent(ReadersSettingsViewModel.ViewIntent intent) {
        viewModel.intent(intent);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.Stop.INSTANCE);
    }
}
