/*
 * Sends analytics batches and decides when they are sent. HttpAnalyticsClient posts a batch of
 * events as one JSON array to "analytics/<tag>" under the mobile service's base address, and its
 * two subclasses fix the tag. The schedulers choose when AnalyticsManager uploads what it stored:
 * InstantDispatcher starts it at once, JobServiceScheduler registers a periodic job for
 * AnalyticsJobService that needs a network, and AlarmScheduler sets a repeating alarm that starts
 * AnalyticsService.
 */
package com.zalsavel.payments.android.analytics

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.zalsavel.android.auth.services.MobileServiceImpl
import com.zalsavel.android.commons.network.NetworkClient
import com.zalsavel.android.commons.util.PlatformClock
import com.zalsavel.android.commons.util.PlatformVersion
import com.zalsavel.android.net.ContentType
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.HttpUrl
import com.zalsavel.android.net.Request
import com.zalsavel.android.net.RequestBody
import com.zalsavel.payments.android.readers.core.network.ResponseWrapper
import com.zalsavel.payments.android.readers.core.network.addTrustManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Uploads a batch of events as a JSON array to the analytics collector of its tag, under the
 * mobile service's address (the setting that points the SDK at another host applies here too).
 */
internal open class HttpAnalyticsClient(private val tag: String, private val debug: Boolean) : AnalyticsClient {
    private val httpClient = HttpClient.builder().addTrustManager().build()

    override fun getTag(): String = tag

    /**
     * AnalyticsManagerImpl uses this as the batch size when storing events for the tag.
     */
    override fun getMaxBatchSize(): Int = 100

    override fun request(data: List<JSONObject>, callback: NetworkClient.Callback) {
        // The base is joined to "analytics/" without a separator, so it must end in a slash; the
        // system property wins over the debug or release default.
        val base = System.getProperty(
            MobileServiceImpl.BASE_URL_PROPERTY,
            if (debug) MobileServiceImpl.DEBUG_URL else MobileServiceImpl.RELEASE_URL
        )
        // The events become a single JSON array, encoded as UTF-8 bytes.
        val body = JSONArray(data).toString().toByteArray()
        val request = Request.Builder().apply {
            url = HttpUrl.parse(base + "analytics/" + tag)
            method = HttpMethod.POST
            header("API-Version", MobileServiceImpl.API_VERSION.toString())
            this.body = RequestBody.companion.from(ByteArrayInputStream(body), ContentType.APPLICATION_JSON)
        }.build()
        // Any answer, including an error status, goes to onResponse; a failure that is not an
        // IOException is wrapped in one because the callback accepts only IOException.
        httpClient.executeRequestAsync(request, { callback.onResponse(ResponseWrapper(it)) }, {
            callback.onFailure(it as? IOException ?: IOException(it))
        })
    }
}

internal class HerdAnalyticsClient(debug: Boolean) : HttpAnalyticsClient(HERD_TAG, debug) {
    companion object {
        fun create(debug: Boolean): AnalyticsClient = HerdAnalyticsClient(debug)
    }
}

internal class GdpAnalyticsClient(debug: Boolean) : HttpAnalyticsClient(GDP_TAG, debug) {
    companion object {
        fun create(debug: Boolean): AnalyticsClient = GdpAnalyticsClient(debug)
    }
}

/** Uploads as soon as an event is stored. */
internal class InstantDispatcher(private val context: Context) : Scheduler {
    /**
     * The manager ignores this while an upload is already running, so calling it for each stored
     * event is harmless.
     */
    override fun schedule() = AnalyticsManager.companion.getInstance(context).startDispatching()

    companion object {
        fun create(context: Context): Scheduler = InstantDispatcher(context)
    }
}

/** Uploads every interval through AnalyticsJobService, while the device has a network. */
internal class JobServiceScheduler(
    private val context: Context,
    private val interval: Long,
    private val unit: TimeUnit,
    private val version: PlatformVersion
) : Scheduler {
    override fun schedule() {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Returns when a job with this ID is already pending, so scheduling after every stored
        // event does not replace the job and restart its period.
        if (scheduler.allPendingJobs.any { it.id == JOB_ID }) return
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, AnalyticsJobService::class.java))
                .setPeriodic(unit.toMillis(interval))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
        )
    }

    private companion object {
        const val JOB_ID = 1
    }
}

/** Before Lollipop: an inexact repeating alarm starts AnalyticsService every interval. */
internal class AlarmScheduler(
    private val context: Context,
    private val interval: Long,
    private val unit: TimeUnit,
    private val clock: PlatformClock
) : Scheduler {
    override fun schedule() {
        val millis = unit.toMillis(interval)
        val intent = Intent(context, AnalyticsService::class.java).putExtra("KEY_EXTRA_INTERVAL_MS", millis)
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm does not wake the device and first fires one interval from now; the
        // PendingIntent uses request code 0 and no flags, so a later call matches it and the new
        // alarm replaces the old one.
        alarms.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + millis, millis,
            PendingIntent.getService(context, 0, intent, 0)
        )
    }
}
