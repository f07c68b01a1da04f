/*
 * Builds print entries for a dialog menu. Each invoke with a printer and a string resource id
 * appends one DialogOptions to the shared list, but only when the printer is non-null and reports
 * that it can print an X report. The entry's click handler hands that same printer back to the
 * fragment's printPinPadReport.
 */
package com.ixtavex.ypos.terminal.reports.summary

import android.content.DialogInterface

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService

import rx.functions.Action1

class PrintOptionCollector(val fragment: ReportsFragment, private val list: ArrayList<DialogOptions>) : (PinPadPaymentService?, Int) -> Unit {
    override fun invoke(printer: PinPadPaymentService?, id: Int) {
        addPrintOption(printer, id)
    }

    fun addPrintOption(printer: PinPadPaymentService?, id: Int) {
        // A null printer, or one whose canPrintXReport is false, leaves the list unchanged; the
        // icon is the print drawable only when DeviceUtils.isBp is true, otherwise 0.
        printer
                ?.takeIf { it.canPrintXReport() }
                ?.let { printer ->
                    list.add(DialogOptions(
                            fragment.getString(id),
                            null,
                            if (DeviceUtils.isBp) R.drawable.ic_print_bp else 0,
                            PrintOptionClickAction(printer, this, id)
                    ))
                }
    }

    class PrintOptionClickAction(val printer: PinPadPaymentService, private val collector: PrintOptionCollector, val id: Int) : Action1<DialogInterface?> {
        override fun call(t: DialogInterface?) {
            onPrintClicked(t as DialogInterface)
        }

        /**
         * The dialog passed in is neither read nor dismissed here.
         */
        fun onPrintClicked(di: DialogInterface) {
            collector.fragment.printPinPadReport(printer)
        }
    }
}
