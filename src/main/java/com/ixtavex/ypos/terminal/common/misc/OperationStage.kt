/*
 * Tracks which operation keys are in progress so that the same operation cannot start twice.
 * tryStart reports a duplicate with a toast and returns false, while run throws an
 * OPERATION_IN_PROGRESS failure; otherwise both mark the key running. A key stays running until
 * markDone, which a DelayedRemover can schedule after run has bound it to this stage and key.
 */
package com.ixtavex.ypos.terminal.common.misc

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import rx.Single
import java.util.concurrent.Callable

// Generic stage checker
class OperationStage {
    companion object {
        private var tag: String = "OperationStage"
    }

    /**
     * Keys in this set are in progress; marking a key twice leaves one entry, and a single
     * markDone clears it.
     */
    private val runningKeys = HashSet<String>()

    fun isRunning(key: String): Boolean {
        return runningKeys.contains(key)
    }

    fun markRunning(key: String) {
        runningKeys.add(key)
    }

    fun markDone(key: String) {
        runningKeys.remove(key)
    }

    fun tryStart(key: String): Boolean {
        if (isRunning(key)) {
            val app = Application.getInstance()
            Toaster.show(app.currentActivity, R.string.operation_in_progress)
            return false
        }
        markRunning(key)
        return true
    }

    fun run(key: String, remover: DelayedRemover?) {
        if (isRunning(key)) {
            AppLogger.logWarn(tag, "Yeap is running $key")
            throw PosFailThrowable(PosFail.fromType(PosFailType.OPERATION_IN_PROGRESS))
        } else {
            markRunning(key)
            remover?.bind(this, key)
        }
    }

    /**
     * The check runs when the Single is subscribed rather than when it is created, so a duplicate
     * arrives as an error emission, and each subscription repeats the check.
     */
    fun runAsSingle(key: String, remover: DelayedRemover): Single<Any> {
        return Single.fromCallable(Callable<Any> {
            run(key, remover)

            Utilities.ignoreToken
        })
    }

    class DelayedRemover {
        private var stage: OperationStage? = null
        private var key: String? = null

        fun bind(operationStage: OperationStage, key: String) {
            stage = operationStage
            this.key = key
        }

        fun scheduleRemoval(delay: Int) {
            val stage = stage
            val key = key
            if (stage != null && key != null) {
                // A zero or negative delay still posts the removal rather than clearing the key
                // inline; a remover that was never bound does nothing.
                if (delay <= 0) {
                    ThreadUtils.post(Runnable {
                        stage.markDone(key)
                    })
                } else {
                    ThreadUtils.postDelayed(Runnable {
                        stage.markDone(key)
                    }, delay.toLong())
                }
            }
        }
    }
}
