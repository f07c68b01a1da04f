/*
 * Copies a scanned code from a notification into the dialog's field, unless a check is running.
 * Any bad argument is logged, not thrown.
 */
package com.ixtavex.ypos.terminal.store.misc

import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Ref

class ScanResultListener(private val input: EgaisIdScanDialog.ScanInputView) : NotificationCenter.NotificationObserver {
    override fun didReceivedNotification(id: Int, args: Array<Any?>) {
        try {
            if (input.uiState.isLoading())
                return
            // args[0] must be the code and args[1] a Ref<Boolean>, which is set to true only when
            // the code is taken.
            val stopped = args[1] as Ref<Boolean>
            stopped.value = true
            val code = args[0] as String
            input.editText.setText(code)
        } catch (e: Throwable) {
            AppLogger.logException(e)
        }
    }

}
