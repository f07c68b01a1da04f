package com.zalsavel.payments.android.sdk.health

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.android.commons.util.PlatformClock
import java.util.concurrent.TimeUnit

/**
 * Once a day for each logged-in merchant, sends a "Daily" checkpoint of the health log, so a
 * device's log reaches the back-end even when nothing goes wrong.
 */
internal class ManualAppEventsImpl @JvmOverloads constructor(
    private val currentUser: State<UserConfig>,
    private val checkpointSender: HealthMonitor,
    private val repository: ManualAppEventsRepository,
    private val clock: PlatformClock = Platform.clock,
    private val loop: EventsLoop = EventsLoop.Companion.INSTANCE.background
) : ManualAppEvents {

    private val observer = StateObserver<UserConfig> { config ->
        if (config != null) {
            val key = "Daily-" + config.userInfo.userUUID
            val now = clock.timeMillis
            if (now - repository.getLastManualEvent(key, 0L) >= TimeUnit.DAYS.toMillis(1)) {
                repository.setLastManualEvent(key, now)
                checkpointSender.checkpoint("Daily")
            }
        }
    }

    override fun start() {
        currentUser.addObserver(observer, loop)
    }
}
