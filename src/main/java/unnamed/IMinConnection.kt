/*
 * Connects to an iMin printer over USB and prints monospaced text through the IminPrintUtils
 * singleton. connectAsSingle stores each subscriber in a shared volatile field and starts a
 * background thread that initializes the printer and completes the Single from the reported
 * status. A new subscription fails any still-pending one. printText rechecks the status on every
 * call, and debugLog shows messages as dialogs only in deep-debug mode.
 */
package unnamed

import android.graphics.Typeface

import com.imin.printerlib.IminPrintUtils
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.imin.IMinPrinter
import com.ixtavex.ypos.terminal.imin.PrinterPort
import com.ixtavex.ypos.terminal.imin.PrinterStatus

import rx.Single
import rx.SingleSubscriber

internal class IMinConnection(private val printer: IMinPrinter) {
    private val tag = "IMinConnection"
    /**
     * Written by the subscribing thread and read by the connect thread.
     */
    @Volatile
    private var subscriber : SingleSubscriber<in Any>? = null

    private val printUtils = IminPrintUtils.getInstance(Application.getInstance())!!

    private fun connectPrinterService () {
        AppLogger.logDebug(tag, "connectPrinterService")
        Thread(Runnable {
            try {
                printUtils.initPrinter(PrinterPort.USB.id)

                val printerStatus = PrinterStatus.fromId( printUtils.printerStatus )
                debugLog(printerStatus!!.name)
                // A local copy makes the null check and the result call use the same subscriber,
                // even if another thread replaces or clears the field.
                val subscriber = this.subscriber
                if (subscriber != null) {
                    if (printerStatus == PrinterStatus.CONNECTED) {
                        subscriber.onSuccess( true )
                    } else {
                        subscriber.onError( PosFailThrowable("IMinConnection printerStatus=$printerStatus ${printerStatus.message}") )
                    }
                }
            } catch (t: Throwable) {
                AppLogger.logError(tag, "connectPrinterService: ${t.message}")
                AppLogger.logException(t)
                subscriber?.onError( t )
            }
        }).start()
    }

    fun connectAsSingle(): Single<Any> {
        var xSubscriber: SingleSubscriber<in Any>? = null
        return Single.create<Any> { subscriber: SingleSubscriber<in Any> ->
            this.subscriber?.onError( PosFailThrowable("connectAsSingle called again") )
            this.subscriber = subscriber
            // Remembered so doAfterTerminate clears the field only when it still holds this
            // subscriber, leaving a newer connect's subscriber in place.
            xSubscriber = subscriber
            connectPrinterService()
        }.doAfterTerminate { if (subscriber == xSubscriber) { subscriber = null } }
    }

    val isConnected: Boolean
        get() = PrinterStatus.fromId( printUtils.printerStatus ) == PrinterStatus.CONNECTED

    fun printText(content: String, textSize: Int, bold: Boolean, cutPaper: Int, cut: Boolean) {
        val status = PrinterStatus.fromId( printUtils.printerStatus )
        // Throws with the device status message instead of sending commands to a printer that is
        // not connected.
        if (status != PrinterStatus.CONNECTED) {
            throw PosFailThrowable( PosFail.fromDeviceError( "printText", status?.message ))
        }

        // Size, style and typeface are set before printText so they apply to this text.
        printUtils.setTextSize( textSize )
        // Text style: 1 = bold, 0 = normal
        if (bold) {
            printUtils.setTextStyle( 1 )
        } else {
            printUtils.setTextStyle( 0 )
        }
        printUtils.setTextTypeface( Typeface.MONOSPACE )
        printUtils.printText( "$content\n" )

        printUtils.printAndFeedPaper( cutPaper )
        if (cut) {
            printUtils.fullCut()
        }
    }

    private class DebugLogTask(private val message : String) : Runnable {
        override fun run() {
            val application = Application.getInstance()
            AlertDialogHelper.showInfoDialog( application.currentActivity, "IMin debug:\n${message}" )
        }
    }

    private fun debugLog(message: String) {
        // Posted to the UI thread because the background connect thread calls this method.
        if (printer.settings.deepDebug) {
            ThreadUtils.runOnUiThread( IMinConnection.DebugLogTask(message ))
        }
    }
}
