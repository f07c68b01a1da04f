/*
 * Merges the auth object's two observable states into one User.AuthState and forwards login and
 * logout to it. Auth-state changes map lifecycle phases to Initial, LoggedOut or LoggingIn, while
 * user-config values move the state to LoggedIn with converted profile info. Both observers are
 * registered at construction, run on the given events loop and write to the same mutable state.
 */
package com.zalsavel.payments.android.sdk

import android.app.Activity
import android.content.res.TypedArray
import android.graphics.Color
import com.zalsavel.android.auth.AuthState
import com.zalsavel.android.auth.ZalsaVelAuth
import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.model.UserInfo
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop

internal class UserImpl(private val auth: ZalsaVelAuth, loop: EventsLoop) : User {

    internal val _state: MutableState<User.AuthState> = MutableState.create(User.AuthState.Initial)

    override val state: State<User.AuthState> = _state

    private val userConfigObserver: StateObserver<UserConfig?> = object : StateObserver<UserConfig?> {
        override fun onNext(config: UserConfig?) {
            // A null config leaves the current state as it is, so LoggedIn is only ever set from a
            // non-null config.
            config?.let {
                _state.update { state ->
                    val info = toInfo(config.userInfo)
                    // Returns the existing state when it is already LoggedIn with equal info, so
                    // only changed info yields a new LoggedIn value.
                    if (state !is User.AuthState.LoggedIn) {
                        User.AuthState.LoggedIn(info)
                    } else if (state.info != info) {
                        User.AuthState.LoggedIn(info)
                    } else {
                        state
                    }
                }
            }
        }
    }

    private val authStateObserver: StateObserver<AuthState> = object : StateObserver<AuthState> {
        @Suppress("NON_EXHAUSTIVE_WHEN")
        override fun onNext(o: AuthState) {
            _state.update { state ->
                when (o) {
                    AuthState.INITIALIZING -> User.AuthState.Initial
                    // LOGGING_OUT already reports LoggedOut, so there is no separate transitional
                    // state for logging out.
                    AuthState.LOGGED_OUT,
                    AuthState.LOGGING_OUT -> User.AuthState.LoggedOut
                    AuthState.LOGGING_IN -> User.AuthState.LoggingIn
                    else -> state
                }
            }
        }
    }

    init {
        // The observers are properties declared above this block, so they are initialized before
        // they are registered here.
        auth.authState.addObserver(authStateObserver, loop)
        auth.userConfigState.addObserver(userConfigObserver, loop)
    }

    override fun login(activity: Activity) {
        login(activity, null)
    }

    override fun login(activity: Activity, colorInt: Int?) {
        var color: Int? = colorInt
        if (color == null) {
            // Fall back to the theme's background color, or white if none is set
            val typedArray: TypedArray? = activity.theme?.obtainStyledAttributes(intArrayOf(android.R.attr.colorBackground))
            try {
                // Index 0 is the only requested attribute, and a missing theme also falls back to
                // white.
                color = typedArray?.getColor(0, Color.WHITE) ?: Color.WHITE
            } finally {
                typedArray?.recycle()
            }
        }
        auth.login(activity, color, arrayOf("WRITE:PAYMENT", "READ:PAYMENT"), this::onLoginResult)
    }

    override fun logout() {
        auth.logout()
    }

    private fun onLoginResult(result: Result<AuthData>) {
    }

    internal fun toInfo(info: UserInfo): User.Info = UserInfoImpl(
            info.userUUID,
            info.publicName,
            info.imageUrlTemplate?.let { ProfileImageUrlImpl(it) },
            info.organizationUUID,
            info.timeZoneId,
            info.countryId,
            info.currency)
}
