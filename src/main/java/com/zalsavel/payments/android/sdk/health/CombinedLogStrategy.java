/*
 * Fans one log call out to several log strategies, calling each in list order with the same
 * priority, tag, message and error.
 */
package com.zalsavel.payments.android.sdk.health;

import com.zalsavel.android.commons.util.Log;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CombinedLogStrategy implements Log.Strategy {
    private final List<Log.Strategy> strategies;

    @Override
    public void log(@NotNull Log.Priority priority, @NotNull String tag, @NotNull String msg, @Nullable Throwable error) {
        // An empty list makes this a no-op, and an exception thrown by one strategy skips every
        // strategy after it.
        final Iterator<Log.Strategy> iterator = this.strategies.iterator();

        while (iterator.hasNext()) {
            iterator.next().log(priority, tag, msg, error);
        }

    }

    public CombinedLogStrategy(@NotNull List<? extends Log.Strategy> strategy) {
        super();
        // The caller's list is kept rather than copied, so strategies added to it later also
        // receive messages.
        this.strategies = (List<Log.Strategy>) strategy;
    }
}
