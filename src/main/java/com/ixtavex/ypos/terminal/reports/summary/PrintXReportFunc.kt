package com.ixtavex.ypos.terminal.reports.summary

import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService

import rx.functions.Func1
import rx.Single

/**
 * Maps any upstream value to the printer's X-report Single and ignores that value; a null printer
 * makes call throw.
 */
class PrintXReportFunc(private val printer: PinPadPaymentService?) : Func1<Any?, Any?> {
    override fun call(t: Any?): Any {
        return fetchXReport(t)
    }

    fun fetchXReport(t: Any?): Single<Any> {
        return printer!!.printXReport()
    }
}
