package com.ixtavex.ypos.terminal.reports.summary

import android.content.DialogInterface

import com.ixtavex.ypos.terminal.core.models.ReportType

import rx.functions.Action1

/**
 * Dialog confirmation callback that writes its preset ReportType into the fragment's reportType.
 * The dialog is only cast, and a null or non-dialog value throws.
 */
class ReportTypeConfirmAction(private val type: ReportType, private val fragment: ReportsFragment) : Action1<Any?> {
    override fun call(t: Any?) {
        onConfirm(t as DialogInterface)
    }

    fun onConfirm(di: DialogInterface) {
        fragment.reportType = type
    }
}
