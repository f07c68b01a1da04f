package com.zalsavel.payments.android.analytics

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.State
import com.zalsavel.payments.android.core.AppInfo
import org.json.JSONObject

/**
 * The Herd analytics of reader use: one event per step of a payment, with its start and end time
 * and how it ended.
 */
interface Herd {
    class Event(val type: Type, val startTime: Long, val endTime: Long, val result: Result) : Analytics.Event

    sealed class Type(val name: String, val description: String) {
        class Payment(description: String) : Type("Payment", description)
    }

    sealed class Result {
        object Success : Result()

        class Failure(val message: String) : Result()
    }

    interface Adapter : Analytics.Adapter {
        companion object {
            fun create(userConfigState: State<UserConfig>, appInfo: AppInfo): Adapter = HerdAdapterImpl(userConfigState, appInfo)
        }
    }
}

/** Turns Herd events into the JSON the Herd client uploads; other events are skipped (null). */
internal class HerdAdapterImpl(private val userConfigState: State<UserConfig>, private val appInfo: AppInfo) : Herd.Adapter {
    @Volatile
    private var user: UserConfig? = null

    init {
        userConfigState.addObserver { user = it }
    }

    override fun getTag(): String = HERD_TAG

    override fun onCreateJson(event: Analytics.Event): JSONObject? = (event as? Herd.Event)?.let {
        JSONObject()
            .put("type", it.type.name)
            .put("description", it.type.description)
            .put("startTime", it.startTime)
            .put("endTime", it.endTime)
            .put("success", it.result is Herd.Result.Success)
            .putOpt("error", (it.result as? Herd.Result.Failure)?.message)
            .putOpt("userId", user?.userInfo?.userUUID)
            .put("userAgent", appInfo.userAgent)
    }
}

internal const val HERD_TAG = "herd"
internal const val GDP_TAG = "gdp"
