package com.zalsavel.payments.android.analytics

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.payments.android.core.AppInfo
import org.json.JSONObject

/**
 * Timing events of the SDK ("herd"): what was done (type), when it started and ended, and whether
 * it succeeded. The adapter turns them into the records of the "herd" collector.
 */
interface Herd {

    class Event(val type: Type, val start: Long, val end: Long, val result: Result) : Analytics.Event

    sealed class Type(val name: String, val detail: String) {
        /** A card payment; detail is how the card was read. */
        class Payment(entryDescription: String) : Type("Payment", entryDescription)
    }

    sealed class Result {
        object Success : Result()
        class Failure(val error: String) : Result()
    }

    interface Adapter : Analytics.Adapter {
        companion object {
            @JvmStatic
            fun create(userConfigState: State<UserConfig?>, appInfo: AppInfo): Adapter = HerdAdapter(userConfigState, appInfo)
        }
    }
}

private class HerdAdapter(userConfigState: State<UserConfig?>, private val appInfo: AppInfo) : Herd.Adapter {
    @Volatile
    private var user: UserConfig? = null

    init {
        userConfigState.addObserver(StateObserver { user = it })
    }

    override fun getTag(): String = HerdAnalyticsClient.TAG

    override fun onCreateJson(event: Analytics.Event): JSONObject? {
        if (event !is Herd.Event) return null
        return JSONObject()
            .put("type", event.type.name)
            .put("detail", event.type.detail)
            .put("start", event.start)
            .put("duration", event.end - event.start)
            .put("success", event.result is Herd.Result.Success)
            .putOpt("error", (event.result as? Herd.Result.Failure)?.error)
            .putOpt("user", user?.userInfo?.userUUID)
            .put("app", appInfo.userAgent)
    }
}
