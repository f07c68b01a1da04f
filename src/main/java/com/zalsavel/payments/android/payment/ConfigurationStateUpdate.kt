/*
 * Turns the latest payment configuration into an installment state for one reader, and is applied
 * as an update function on that reader's state. The incoming state is ignored: the result depends
 * only on the configuration given to the constructor, so each new configuration fully replaces the
 * previous state.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.payments.android.payment.InstallmentManagerImpl.ReaderStateObserver.InstallmentManagerState
import com.zalsavel.payments.android.payment.configuration.PaymentConfigurationManager

// Maps the payment configuration onto the installment state of a reader.
internal class ConfigurationStateUpdate(private val configurationState: PaymentConfigurationManager.State?) :
    (InstallmentManagerState) -> InstallmentManagerState {

    override fun invoke(state: InstallmentManagerState) = applyConfiguration(state)

    /**
     * Any configuration state other than HasConfiguration, including null, yields NoAccount.
     */
    private fun applyConfiguration(state: InstallmentManagerState) = when (configurationState) {
        is PaymentConfigurationManager.State.HasConfiguration -> {
            with(configurationState.configuration) {
                // Installments are offered only with more than one installment option or with
                // account type selection on; a single option without selection gives
                // NoInstallmentConfig.
                if (this.installmentConfig?.options?.let { it.size > 1 } == true || this.accountTypeSelectionEnabled) {
                    // The credit/debit fallback exists only when an installment config and account
                    // type selection are both present; otherwise it stays null.
                    val fallback = if (installmentConfig != null && accountTypeSelectionEnabled) {
                        listOf(
                            InstallmentOption(CardType.Credit, 1),
                            InstallmentOption(CardType.Debit, 1)
                        )
                    } else null

                    // Example: options [1, 3, 6] with selection give Credit 1, Credit 3, Credit 6,
                    // Debit 1, and without selection give Any 1, Any 3, Any 6. The else branch
                    // means selection is on with no installment config.
                    val options = if (installmentConfig != null) {
                        if (accountTypeSelectionEnabled) {
                            installmentConfig.options.map {
                                InstallmentOption(CardType.Credit, it)
                            } + InstallmentOption(CardType.Debit, 1)
                        } else {
                            installmentConfig.options.map {
                                InstallmentOption(CardType.Any, it)
                            }
                        }
                    } else {
                        listOf(
                            InstallmentOption(CardType.Credit, 1),
                            InstallmentOption(CardType.Debit, 1)
                        )
                    }
                    InstallmentManagerState.InstallmentConfig(installmentConfig?.minimum ?: 0, options, fallback)
                } else {
                    InstallmentManagerState.NoInstallmentConfig
                }
            }
        }
        else -> InstallmentManagerState.NoAccount
    }
}
