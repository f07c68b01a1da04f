package com.zalsavel.payments.android.sdk.health

import android.content.Context
import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.util.DEFAULT_LOG_STRATEGY
import com.zalsavel.android.commons.util.Log
import com.zalsavel.payments.android.core.AppInfo
import com.zalsavel.payments.android.core.HealthMonitorException
import com.zalsavel.payments.android.core.RoundFileWriter
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Keeps the SDK's log in a rolling file. A crash, a logged HealthMonitorException or a checkpoint
 * copies that log into a record, and records are uploaded to the merchant API
 * (resources/mobile/user-data-uploads) and deleted once accepted.
 */
interface HealthMonitor {

    /** Makes a record of the rolling log under this name and uploads the pending records. */
    fun checkpoint(name: String)

    companion object {
        @JvmStatic
        fun create(context: Context, network: Network, appInfo: AppInfo, debug: Boolean): HealthMonitor =
            HealthMonitorImpl(context.filesDir, network, debug)
    }
}

internal class HealthMonitorImpl(filesDir: File, private val network: Network, debug: Boolean) :
    HealthMonitor, Log.Strategy {

    private val rolling = RoundFileWriter.Companion.create(File(filesDir, HealthMonitorKt.LOG_FILE_NAME))
    private val records = File(filesDir, HealthMonitorKt.LOGS_FOLDER)
    /** Records being uploaded, so that none is sent twice. */
    private val sending = mutableSetOf<File>()

    init {
        // The rolling file always gets the log; logcat only in debug.
        Log.enabled = true
        Log.strategy = CombinedLogStrategy(if (debug) listOf(DEFAULT_LOG_STRATEGY, this) else listOf(this))
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            log(Log.Priority.ASSERT, "Crash", error.toString(), error)
            record("Crash")
            previous?.uncaughtException(thread, error)
        }
        upload()
    }

    override fun log(priority: Log.Priority, tag: String, message: String, throwable: Throwable?) {
        val trace = throwable?.let { StringWriter().also { w -> it.printStackTrace(PrintWriter(w)) }.toString() }
        try {
            synchronized(rolling) {
                rolling.push("${System.currentTimeMillis()} ${HealthMonitorKt.toSymbol(priority)}/$tag: $message" +
                    (trace?.let { "\n$it" } ?: "") + "\n")
            }
        } catch (e: IOException) {
            // the log can't log its own failure
        }
        if (throwable is HealthMonitorException) checkpoint(throwable.tag)
    }

    override fun checkpoint(name: String) {
        record(name)
        upload()
    }

    private fun record(name: String) {
        try {
            records.mkdirs()
            synchronized(rolling) {
                rolling.copy(File(records, "${HealthMonitorKt.UPLOAD_FILE_PREFIX}-$name-${System.currentTimeMillis()}.log"))
            }
        } catch (e: IOException) {
            // a record that can't be written is skipped
        }
    }

    private fun upload() {
        HealthMonitorKt.sortedFiles(records).forEach { file ->
            if (!synchronized(sending) { sending.add(file) }) return@forEach
            network.sun().upload(HealthMonitorKt.URL_LOGS, HealthMonitorKt.UPLOAD_FILE_PREFIX, file, "file",
                callback = object : NetworkClient.Callback {
                    override fun onResponse(response: NetworkClient.Response) {
                        if (response.isSuccessful) HealthMonitorKt.safeDelete(file)
                        synchronized(sending) { sending.remove(file) }
                    }

                    override fun onFailure(e: IOException) {
                        // kept for the next upload
                        synchronized(sending) { sending.remove(file) }
                    }
                })
        }
    }
}
