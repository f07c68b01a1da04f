/*
 * Mutable record of one tracked call: lookup result, status, caller number, arrival time and the
 * attached telecom Call. Removal matches on number plus arrival time.
 */
package com.ixtavex.ypos.terminal.floatcaller

import android.telecom.Call

data class ManagedCall(var customerSearchState: LoadResult,
                       var callState: CallStatusIcon,
                       val initialPhone: String,            // this is the phoneNumber in callerId
                       val startedAt: Long)                 // when this call arrived
{
    /**
     * Declared outside the constructor, so it is left out of data class equals, hashCode and copy.
     */
    var telecomCall: Call?  = null

    fun isSameCallAs(mc: ManagedCall): Boolean {
        return this.initialPhone == mc.initialPhone && this.startedAt == mc.startedAt
    }
}
