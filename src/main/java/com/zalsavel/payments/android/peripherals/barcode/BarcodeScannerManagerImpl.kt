/*
 * Holds the barcode scanner's state and moves it forward by passing each incoming action through a
 * reducer, logging every transition.
 */
package com.zalsavel.payments.android.peripherals.barcode

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.util.Log

/**
 * BarcodeScannerManagerImpl is the concrete implementation of [BarcodeScannerManager]
 *
 * Default initial state is [BarcodeScannerManager.State.Empty]
 *
 * @see [BarcodeScannerManager.State]
 */
internal class BarcodeScannerManagerImpl(initialState: BarcodeScannerManager.State = BarcodeScannerManager.State.Empty.INSTANCE) :
    BarcodeScannerManager {

    private val state = MutableState.create(initialState)

    override fun getState(): com.zalsavel.android.commons.state.State<BarcodeScannerManager.State> = state

    override fun action(action: BarcodeScannerManager.Action) {
        state.update {
            // The reducer gets the action and the current state, and its result becomes the new
            // state; the debug line records old state, new state and action.
            BarcodeScannerKt.reduce(action, it).also { newState ->
                BarcodeScannerKt.getBarcodeScanner(Log).d("State: $it -> $newState. Action: $action")
            }
        }
    }

}
