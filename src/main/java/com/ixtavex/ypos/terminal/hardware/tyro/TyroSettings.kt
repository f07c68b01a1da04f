/*
 * Mutable Tyro options, defaulting to the production environment with every print and receipt flag
 * off.
 */
package com.ixtavex.ypos.terminal.hardware.tyro

class TyroSettings {
    @JvmField var iClientSource: TyroClientSource = TyroClientSource.PRODUCTION
    @JvmField var printMerchantCopy = false
    @JvmField var printCustomerCopy = false
    @JvmField var printReports = false
    @JvmField var integratedReceipts = false
}
