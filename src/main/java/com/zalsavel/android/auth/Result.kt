package com.zalsavel.android.auth

import kotlin.jvm.internal.DefaultConstructorMarker

/** The outcome of an auth call: its data, or the error that stopped it. */
sealed class Result<out T> {
    class Success<out T>(val data: T) : Result<T>()

    class Failure(val message: String?, val throwable: Throwable) : Result<Nothing>() {
        constructor(throwable: Throwable) : this(null, throwable)

        constructor() : this(null, IllegalStateException("No result"))

        /** The form that Java callers use when they leave the message out. */
        constructor(message: String?, throwable: Throwable, mask: Int, marker: DefaultConstructorMarker?) :
            this(if (mask and 1 != 0) null else message, throwable)
    }

    fun onSuccess(action: (T) -> Unit): Result<T> = apply { if (this is Success) action(data) }

    fun onFailure(action: (Throwable) -> Unit): Result<T> = apply { if (this is Failure) action(throwable) }

    fun <R> flatMap(transform: (T) -> Result<R>): Result<R> = when (this) {
        is Success -> transform(data)
        is Failure -> this
    }

    companion object
}

enum class AuthState { INITIALIZING, LOGGING_IN, LOGGED_IN, LOGGING_OUT, LOGGED_OUT }

/** What the SDK's own activities and services need from the auth beside the public calls. */
interface ZalsaVelAuthInternal : ZalsaVelAuth {
    fun handleAuthCallback(activity: OAuthActivity, uri: android.net.Uri)

    /** Opens the login page; the result tells whether it opened in a tab that reports back. */
    fun launchInBrowser(activity: OAuthActivity, authUri: AuthUri, requestCode: Int): Result<Boolean>

    fun browserLoginCancelled(activity: OAuthActivity)
}

/** Holds the single instance of each SDK service that activities and services look up. */
object ServiceLocator {
    private val services = HashMap<Class<*>, ServiceInfo>()

    @Synchronized
    fun addService(type: Class<*>, service: Any, priority: Int = 0) {
        val current = services[type]
        if (current == null || current.priority <= priority) services[type] = ServiceInfo(priority, service)
    }

    @Synchronized
    fun removeService(type: Class<*>) {
        services.remove(type)
    }

    /** Throws IllegalArgumentException when no such service was added. */
    @Synchronized
    fun <T> locate(type: Class<T>): T =
        type.cast(services[type]?.service ?: throw IllegalArgumentException("No service ${type.name}"))

    inline fun <reified T : Any> addService(service: T) = addService(T::class.java, service)

    inline fun <reified T : Any> removeService() = removeService(T::class.java)
}
