package com.zalsavel.android.commons.util

/**
 * Tagged log of the SDK. Each log may be switched on and given a strategy; unset values come from
 * its parent, and the root (the companion) falls back to [DEFAULT_LOG_STRATEGY].
 */
interface Log {
    var enabled: Boolean
    var strategy: Strategy

    fun v(message: String?, throwable: Throwable? = null)
    fun d(message: String?, throwable: Throwable? = null)
    fun i(message: String?, throwable: Throwable? = null)
    fun w(message: String?, throwable: Throwable? = null)
    fun e(message: String?, throwable: Throwable? = null)
    fun wtf(message: String?, throwable: Throwable? = null)

    /** A child log tagged "<this tag>:<name>". */
    operator fun get(name: String): Log

    enum class Priority { VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT }

    interface Strategy {
        fun log(priority: Priority, tag: String, message: String, throwable: Throwable?)
    }

    companion object : Log by LogImpl("ZalsaVel", null, ::childLog)
}

val DEFAULT_LOG_STRATEGY: Log.Strategy = LogcatStrategy()

private fun childLog(tag: String, parent: Log): Log = LogImpl(tag, parent, ::childLog)
