/*
 * Reads a call's phone number from the scheme-specific part of its handle URI, or an empty string
 * when the call has no handle.
 */
package com.ixtavex.ypos.terminal.floatcaller.phone

import android.telecom.Call

object CallNumbers {

    fun getCallNumber(call: Call): String
    {
        return getHandleNumber(call)
    }

    private fun getHandleNumber(call: Call): String
    {
        return call.details.handle?.schemeSpecificPart ?: ""
    }

}
