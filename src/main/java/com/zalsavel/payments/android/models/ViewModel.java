package com.zalsavel.payments.android.models;

import com.zalsavel.android.commons.state.State;

/**
 * Model for a UI that takes user input as intents and exposes a state.
 * @param <STATE> - model state.
 * @param <INTENT> - user input.
 */
@SuppressWarnings("unused") public interface ViewModel<STATE, INTENT> {
    /**
     * Pushes new user input.
     * @param intent - user input.
     */
    void intent(INTENT intent);

    /**
     * Gets current model {@link State}.
     * @return {@link State}
     */
    State<STATE> getState();
}
