/*
 * Prints a large standalone order number on the active printer or fiscal printer and returns the
 * result as an RxJava Single. printOrderNumber registers the operation with the manager's stage
 * under a key built from the number and server id. It then chains two steps: OrderLinesLoader
 * formats the number into big-text lines sized to the printer's line length on ThreadUtils'
 * scheduler, and OrderLinesPrinter sends those lines to the printer. Both steps share one retry
 * error handler, and the stage remover is attached at the end of the chain through
 * unsubscribeAndRemove. When no printer is registered, the Single fails at once with
 * NO_ACTIVE_PRINTER.
 */
package com.ixtavex.ypos.terminal.core

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper
import com.ixtavex.ypos.terminal.common.ui.RxHelper
import com.ixtavex.ypos.terminal.common.ui.castToAny
import com.ixtavex.ypos.terminal.common.ui.unsubscribeAndRemove
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.getString
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.hardware.PrintMode
import com.ixtavex.ypos.terminal.hardware.ReceiptPrinter
import com.ixtavex.ypos.terminal.hardware.receipt.ReceiptFormatter2
import rx.Single
import rx.functions.Func0
import rx.functions.Func1
import java.util.concurrent.Callable

class OrderNumberPrinter(private val manager: HardwareManager) {

    fun printOrderNumber(inputNumber: Int?, serverId: String?): Single<Any> {
        if (inputNumber == null) {
            AppLogger.logWarn(HardwareManagerTag.tag, "inputNumber is null")
        }
        // A null number is logged above and then printed as 0 rather than rejected.
        val number = inputNumber ?: 0

        val stage = OperationStage.DelayedRemover()
        // For example, number 12 with no server id gives the key "printOrderNumber_12 -".
        val operationKey = "printOrderNumber_$number ${serverId ?: "-"}"
        val errorHandler = HardwareManager.getRetryErrorHandler(null, isFiscal = false, ignoreAlreadyStarted = false,
                useCache = true, retryTitle = R.string.printing_of_separate_order_number.getString())

        // The printer is resolved once here and handed to both steps, so loading and printing use
        // the same device.
        val printer = HardwareRegister.getPrinterOrFiscalPrinter()
        if (printer != null) {
            return manager.stage.runAsSingle(operationKey, stage)
                    .flatMap(OrderLinesLoader(number, printer, errorHandler))
                    .flatMap(OrderLinesPrinter(printer, errorHandler))
                    .unsubscribeAndRemove(stage).castToAny()
        } else {
            return Single.error(PosFailThrowable(PosFail.fromType(PosFailType.NO_ACTIVE_PRINTER)))
        }
    }

    private class OrderLinesLoader(private val number: Int,
                                   private val printer: ReceiptPrinter,
                                   private val errorHandler: ThrowableMapper)
        : Func1<Any?, Single<List<String>>> {
        override fun call(stageResult: Any?): Single<List<String>> {
            return RxHelper.supplyWithErrorHandling(Func0 { Single.fromCallable(Callable<List<String>> {
                // Line width comes from the printer's NORMAL mode, the same mode OrderLinesPrinter
                // prints in, so each formatted line fits one printed line.
                ReceiptFormatter2.bigNumberLines(number, printer.getLineLength(PrintMode.NORMAL))
            }) }, errorHandler, "", ThreadUtils.scheduler())
        }
    }

    private class OrderLinesPrinter(private val printer: ReceiptPrinter,
                                    private val errorHandler: ThrowableMapper)
        : Func1<Any?, Single<Any>> {
        /**
         * The unchecked cast relies on OrderLinesLoader emitting a List<String> as the previous
         * step of the chain.
         */
        @Suppress("UNCHECKED_CAST")
        override fun call(loadedLines: Any?): Single<Any> = printLines(loadedLines as List<String>)


        private fun printLines(lines: List<String>): Single<Any> {
            return printer.printLines(lines, errorHandler, PrintMode.NORMAL)
        }
    }
}
