package com.zalsavel.payments.android.sdk

import android.app.Activity
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.auth.model.CurrencyId
import com.zalsavel.android.auth.model.TimeZoneId
import com.zalsavel.android.commons.state.State

/** The merchant logged in to the SDK: login state, profile, and the login and logout calls. */
interface User {

    val state: State<AuthState>

    fun login(activity: Activity)

    /** colorInt tints the login page's toolbar; null takes the theme's background colour. */
    fun login(activity: Activity, colorInt: Int?)

    fun logout()

    sealed class AuthState {
        object Initial : AuthState()
        object LoggingIn : AuthState()
        object LoggedOut : AuthState()
        class LoggedIn(val info: Info) : AuthState()

        override fun toString(): String = javaClass.simpleName
    }

    interface Info {
        val userId: String
        val publicName: String
        val imageUrl: ProfileImageUrl?
        val organizationId: String?
        val timeZone: TimeZoneId
        val country: CountryId?
        val currency: CurrencyId
    }

    /** The profile picture in three sizes. */
    interface ProfileImageUrl {
        val large: String
        val medium: String
        val small: String
    }
}
