/*
 * Runs actions on one background thread, each after an optional delay in milliseconds, and posts
 * onSuccess or onFailure to the main looper. A count of scheduled, unfinished actions backs
 * isIdle, and the Unit overloads adapt no-argument callbacks to the generic schedule.
 */
package com.zalsavel.android.auth.executor

import android.os.Handler
import android.os.Looper
import com.zalsavel.android.commons.thread.MonitoredThreads
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Runs each action on one background thread and reports its outcome on the main thread. */
internal class ExecutorImpl : Executor {
    /**
     * Raised when an action is scheduled and lowered once its callback is posted, so isIdle can
     * turn true before the main-thread callback runs.
     */
    private val pending = AtomicInteger()
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so actions run one at a time in order of their due time.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        MonitoredThreads.thread("auth-executor", true) { runnable.run() }
    }

    override fun isIdle(): Boolean = pending.get() == 0

    override fun <T> execute(action: () -> T, onSuccess: (T) -> Unit, onFailure: (Throwable) -> Unit) =
        schedule(action, 0, onSuccess, onFailure)

    override fun execute(action: () -> Unit, onSuccess: () -> Unit, onFailure: (Throwable) -> Unit) =
        schedule(action, 0, { _: Unit -> onSuccess() }, onFailure)

    override fun <T> schedule(action: () -> T, delay: Long, onSuccess: (T) -> Unit, onFailure: (Throwable) -> Unit) {
        pending.incrementAndGet()
        worker.schedule({
            try {
                val result = action()
                main.post { onSuccess(result) }
            } catch (throwable: Throwable) {
                // Any Throwable, Errors included, goes to onFailure rather than to the worker
                // thread.
                main.post { onFailure(throwable) }
            } finally {
                pending.decrementAndGet()
            }
        }, delay, TimeUnit.MILLISECONDS)
    }

    override fun schedule(action: () -> Unit, delay: Long, onSuccess: () -> Unit, onFailure: (Throwable) -> Unit) =
        schedule(action, delay, { _: Unit -> onSuccess() }, onFailure)
}
