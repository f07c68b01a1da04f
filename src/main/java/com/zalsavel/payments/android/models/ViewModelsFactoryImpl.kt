/*
 * Builds the requested view model type and hands it the matching manager from the ZalsaVelSDK
 * given to the constructor; a class other than PaymentViewModel or ReadersSettingsViewModel throws
 * IllegalArgumentException.
 */
package com.zalsavel.payments.android.models

import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.models.readers.ReadersSettingsViewModel
import com.zalsavel.payments.android.sdk.ZalsaVelSDK

class ViewModelsFactoryImpl(private val zalsaVelSdk: ZalsaVelSDK) : ViewModelsFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel<*, *>> create(c: Class<T>): T {
        val model = when (c) {
            PaymentViewModel::class.java -> {
                PaymentViewModel.Companion.create(zalsaVelSdk.transactionsManager)
            }
            ReadersSettingsViewModel::class.java -> {
                ReadersSettingsViewModel(zalsaVelSdk.pairingManager)
            }
            else -> {
                throw IllegalArgumentException("Unknown view ViewModel class ${c.simpleName}")
            }
        }

        // The unchecked cast holds because each branch creates an instance of exactly the class it
        // matched.
        return model as T
    }
}
