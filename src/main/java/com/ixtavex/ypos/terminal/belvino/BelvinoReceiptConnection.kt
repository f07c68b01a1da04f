/*
 * Wraps Belvino's receipt-printing AIDL service as an Android ServiceConnection. connectAsSingle
 * records one pending subscriber and binds through the application context. The binder callback
 * stores printingService and completes that subscriber, while a disconnect clears the service and
 * fails the subscriber. printBitmap renders the lines into one image, and printReceipt builds a
 * PrintedReceipt of text lines. Each sends its job with a fresh random request id, and neither
 * sends anything while printingService is null. A RemoteException is passed to any pending
 * subscriber and rethrown.
 */
package com.ixtavex.ypos.terminal.belvino

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.IBinder
import android.os.RemoteException
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import co.belvino.os.model.Intents
import co.belvino.os.model.PrintedReceipt
import co.belvino.os.model.PrintedReceiptLine
import co.belvino.os.services.v1.IBelvinoReceiptPrintingService
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.text.TypefaceCache
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import java.util.UUID
import rx.Single
import rx.SingleSubscriber
import rx.functions.Action0

class BelvinoReceiptConnection : ServiceConnection {
    private val logTag = "PPServiceConnection"
    /**
     * Set from the binder on connect and cleared on disconnect. isConnected and both print methods
     * depend on it.
     */
    private var printingService: IBelvinoReceiptPrintingService? = null
    /**
     * Holds at most one pending connectAsSingle subscriber. A newer call fails the older one.
     */
    private var currentSubscriber: SingleSubscriber<in Any>? = null

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        AppLogger.logInfo(logTag, "onServiceConnected")
        printingService = IBelvinoReceiptPrintingService.Stub.asInterface(binder)

        // Success is delivered only if the subscriber is still listening, but the field is cleared
        // either way.
        currentSubscriber?.let {
            if (!it.isUnsubscribed) {
                it.onSuccess(true)
            }
            currentSubscriber = null
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        AppLogger.logInfo(logTag, "onServiceDisconnected")
        printingService = null
        // The field is not cleared here. The doAfterTerminate in connectAsSingle clears it once
        // the error ends that Single.
        currentSubscriber?.onError(PosFailThrowable("BelvinoPrintServiceConnection onServiceDisconnected"))
    }

    fun printBitmap(lines: List<String>, fontSize: Int, paperWidth: Int) {
        // The bitmap is rendered before printingService is checked, so it is built even when
        // nothing is bound.
        val bitmap = renderBitmap(lines, paperWidth, fontSize)

        val requestId = UUID.randomUUID().toString()

        try {
            // With no service bound, the safe call skips the print without an error.
            printingService?.run {
                printBitmap(requestId, bitmap, null)
            }
        } catch (e: RemoteException) {
            // A pending connect subscriber also receives this error, and the exception is
            // rethrown to the caller of printBitmap.
            currentSubscriber?.onError(PosFailThrowable("an error occurred while printing"))
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Each input string becomes one PrintedReceiptLine, followed by emptyLines blank lines.
     * Example: 3 lines with emptyLines 2 give a body of 5. Zero or a negative value adds none.
     */
    fun printReceipt(lines: List<String>, emptyLines: Int) {
        val requestId = UUID.randomUUID().toString()

        try {
            val bodyLines = ArrayList<PrintedReceiptLine>()
            for (line in lines) {
                bodyLines.add(line.toPrintedLine())
            }

            for (i in 0 until emptyLines) {
                bodyLines.add("".toPrintedLine())
            }

            val receipt = PrintedReceipt()
            receipt.setBody(bodyLines)

            printingService?.run {
                printReceipt(requestId, receipt, null)
            }

        } catch (e: RemoteException) {
            currentSubscriber?.onError(PosFailThrowable("an error occurred while printing"))
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Trims surrounding spaces, keeping interior spacing, then pads back to the original length.
     * Example: "  a    b" (8 chars) trims to "a    b" and is padded to "a    b" plus 2
     * spaces.
     */
    private fun String.toPrintedLine(): PrintedReceiptLine {
        val linePrinter = PrintedReceiptLine()

        var line = this
        // The length is taken before trimming, so a line of only spaces comes back as the same
        // number of spaces. Example: "   " trims to nothing and is padded back to three spaces.
        val maxCharsInLine = line.length

        line = line.trim()

        // pad back to the original length after stripping the indentation
        while (line.length < maxCharsInLine) {
            line += " "
        }

        linePrinter.setText(line)

        return linePrinter
    }

    /**
     * Joins the lines with newlines and lays them out at the given pixel width, wrapping long
     * lines. It then draws bold monospace black text over a white background into a bitmap sized
     * to fit.
     */
    private fun renderBitmap(list: List<String>, width: Int, textSize: Int): Bitmap {
        val textPaint = TextPaint()
        val rectPaint = Paint()
        rectPaint.color = Color.WHITE
        rectPaint.setStyle(Paint.Style.FILL)
        textPaint.textSize = textSize.toFloat()
        textPaint.isAntiAlias = true
        textPaint.color = Color.BLACK
        textPaint.typeface = TypefaceCache.getTypeface(Application.getInstance(), "monospace", Typeface.BOLD)

        val text = TextUtils.join("\n", list)
        // Line spacing multiplier 1, no extra spacing, and no font padding. The layout's height
        // then sets the bitmap height.
        val strLayout = StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)

        val bitmap = Bitmap.createBitmap(width, strLayout.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A new ARGB_8888 bitmap starts transparent, so the whole canvas is filled white before
        // the text is drawn.
        canvas.drawPaint(rectPaint)
        strLayout.draw(canvas)
        return bitmap
    }

    fun isConnected(): Boolean {
        return printingService != null
    }

    /**
     * Any earlier pending subscriber is failed before this one takes its place. The local copy
     * lets doAfterTerminate clear the field only if it still holds this call's subscriber and not
     * a newer one.
     */
    fun connectAsSingle(): Single<Any> {
        var subscriber: SingleSubscriber<in Any>? = null
        return Single.create<Any> { sub ->
            currentSubscriber?.onError(PosFailThrowable("connectAsSingle called again"))
            currentSubscriber = sub
            subscriber = sub
            bindService()
        }.doAfterTerminate(Action0 {
            if (currentSubscriber == subscriber) {
                currentSubscriber = null
            }
        })
    }

    private fun bindService() {
        if (printingService == null) {
            // This binds through the application context, so the binding outlives the activity
            // that is current. A false result fails the pending Single.
            if (Application.getInstance().applicationContext.bindService(
                            Intents.getComponentIntent(Intents.COMPONENT_BELVINO_RECEIPT_PRINTING_SERVICE),
                                      this, Context.BIND_AUTO_CREATE)) {
                AppLogger.logInfo(logTag, "Service bind success")
            } else {
                currentSubscriber?.onError(PosFailThrowable("BelvinoReceiptPrintingService bind failed"))
            }
        }
    }
}
