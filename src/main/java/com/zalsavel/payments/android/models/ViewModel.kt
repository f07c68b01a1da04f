package com.zalsavel.payments.android.models

import com.zalsavel.android.commons.state.State

/**
 * Model for a UI that takes user input as intents and exposes a state.
 * @param <STATE> - model state.
 * @param <INTENT> - user input.
 */
interface ViewModel<STATE, INTENT> {
    /**
     * Pushes new user input.
     * @param intent - user input.
     */
    fun intent(intent: INTENT)

    /**
     * Gets current model [State].
     */
    val state: State<STATE>
}
