package com.ixtavex.ypos.terminal.reports.summary

import com.ixtavex.ypos.terminal.common.misc.OperationStage

import rx.functions.Action0

/**
 * When the Rx action fires, asks the given remover to schedule removal with argument 0.
 */
class ProgressDismissAction(private val stage: OperationStage.DelayedRemover) : Action0 {
    override fun call() {
        stage.scheduleRemoval(0)
    }
}
