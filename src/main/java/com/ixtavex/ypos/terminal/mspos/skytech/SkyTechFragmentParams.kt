/*
 * Mutable holder of an amount, zero by default, and a refund flag, false by default.
 */
package com.ixtavex.ypos.terminal.mspos.skytech

import java.math.BigDecimal

class SkyTechFragmentParams {
    @JvmField
    var isRefund: Boolean = false
    @JvmField
    var amount: BigDecimal = BigDecimal.ZERO
}
