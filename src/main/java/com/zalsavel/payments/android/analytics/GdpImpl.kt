/*
 * Builds the JSON that is uploaded for Gdp events. The adapter keeps the latest user config its
 * observed state reports and reads the clock once per event. That one reading is used for both the
 * formatted time and the session lookup. Times are formatted by an instance from the DataFormatter
 * companion.
 */
package com.zalsavel.payments.android.analytics

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.payments.android.core.AppInfo
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Turns Gdp events into the JSON the Gdp client uploads, within a session; others are skipped. */
internal class GdpAdapterImpl(private val userConfigState: State<UserConfig>, private val appInfo: AppInfo) : Gdp.Adapter {
    /**
     * Set from the observer and read while events are built; volatile lets the newest config be
     * seen there. It is null until the observer first runs.
     */
    @Volatile
    private var user: UserConfig? = null

    private val formatter = Gdp.DataFormatter.companion.create()

    init {
        userConfigState.addObserver { user = it }
    }

    override fun getTag(): String = GDP_TAG

    /**
     * Reading now once keeps time and session consistent, and putOpt omits userId when there is no
     * user or UUID.
     */
    override fun onCreateJson(event: Analytics.Event): JSONObject? = (event as? Gdp.Event)?.let {
        val now = Platform.clock.timeMillis
        JSONObject()
            .put("domain", it.domain)
            .put("subdomain", it.subdomain)
            .put("page", it.page)
            .put("action", it.action)
            .put("payload", it.payload)
            .put("time", formatter.format(now))
            .put("session", Gdp.Session.instance.next(now))
            .putOpt("userId", user?.userInfo?.userUUID)
            .put("userAgent", appInfo.userAgent)
    }
}

/** Formats times as UTC ISO-8601; the format is not thread-safe, so calls are serialised. */
internal class SynchronizedDataFormatterImpl : Gdp.DataFormatter {
    private val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Synchronized
    override fun format(time: Long): String = format.format(Date(time))
}
