/*
 * Routes reader state changes to the owning ReaderStateObserver as an update function on its
 * installment state. HasGratuityValue and InstallmentSelected trigger reader commands using the
 * current state; any other value, including null, is ignored.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.payments.android.payment.InstallmentManagerImpl.ReaderStateObserver.InstallmentManagerState
import com.zalsavel.payments.android.readers.core.ReaderState

internal class ReaderStateUpdate(
    private val readerState: ReaderState?,
    private val observer: InstallmentManagerImpl.ReaderStateObserver
) :
    (InstallmentManagerState) -> InstallmentManagerState {

    override fun invoke(state: InstallmentManagerState) = applyReaderState(state)

    private fun applyReaderState(state: InstallmentManagerState) : InstallmentManagerState {
        when (readerState) {
            is GratuityManager.State.HasGratuityValue -> {
                observer.onHasGratuityValue(state, readerState)
            }
            is InstallmentManager.State.InstallmentSelected -> {
                observer.onInstallmentSelected(readerState)
            }
        }
        // The state is always returned unchanged, so this update only has side effects.
        return state
    }
}
