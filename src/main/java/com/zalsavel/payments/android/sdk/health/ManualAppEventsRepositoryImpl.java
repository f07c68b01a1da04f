/*
 * Backs the repository with SharedPreferences, storing one long entry per key.
 */
package com.zalsavel.payments.android.sdk.health;

import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

public final class ManualAppEventsRepositoryImpl implements ManualAppEventsRepository {
    private final SharedPreferences prefs;

    @Override
    public long getLastManualEvent(@NotNull String key, long defaultValue) {
        // Returns defaultValue when the key is absent, for example 0 before any write. A key
        // holding a non-long value makes getLong throw ClassCastException.
        return this.prefs.getLong(key, defaultValue);
    }

    @Override
    public void setLastManualEvent(@NotNull String key, long value) {
        // apply updates the in-memory store at once, so a following get sees the new value. It
        // writes to disk in the background without reporting failure.
        this.prefs.edit().putLong(key, value).apply();
    }

    public ManualAppEventsRepositoryImpl(@NotNull SharedPreferences prefs) {
        this.prefs = prefs;
    }
}
