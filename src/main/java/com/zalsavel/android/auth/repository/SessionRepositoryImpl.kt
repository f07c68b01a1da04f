/*
 * Returns the installation id kept in private preferences, making a random UUID on the first call;
 * the lock keeps two first calls from storing different ids.
 */
package com.zalsavel.android.auth.repository

import android.content.Context
import java.util.UUID

/** Keeps one random id for this installation. */
class SessionRepositoryImpl(context: Context) : SessionRepository {
    private val prefs = context.getSharedPreferences("com.zalsavel.android.auth.Session", Context.MODE_PRIVATE)

    @Synchronized
    override fun getSessionId(): String = prefs.getString(KEY, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }

    private companion object {
        const val KEY = "SESSION_ID"
    }
}
