/*
 * Reads and writes a long value per string key, returning a caller-given default for any key never
 * written.
 */
package com.zalsavel.payments.android.sdk.health;

import org.jetbrains.annotations.NotNull;

public interface ManualAppEventsRepository {

    long getLastManualEvent(@NotNull String key, long defaultValue);

    void setLastManualEvent(@NotNull String key, long value);
}
