/*
 * Fallback that showEmpty runs when the fragment has no activity to finish. Reporting logs a
 * PosFailThrowable and builds an error dialog through ErrorHandler.
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import android.app.Dialog
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable

/**
 * Just report error if for some reason Act screen cannot close.
 */
object FinishActLambda : Function0<Unit> {
    /**
     * Each read of this getter creates a new throwable, logs it and builds a new dialog.
     */
    val reportFinishFailure: Dialog
        get() {
            val throwable: Throwable = PosFailThrowable("Cannot finish Act screen")
            AppLogger.logException(throwable)
            return ErrorHandler.createErrorDialog(throwable)
        }

    override operator fun invoke() {
        // Evaluated only for its side effects; the dialog it returns is discarded.
        reportFinishFailure
    }
}
