/*
 * Declares a component with a single start call and a Companion factory that wires its
 * dependencies together.
 */
package com.zalsavel.payments.android.sdk.health;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.state.State;

import org.jetbrains.annotations.NotNull;

public interface ManualAppEvents {
    Companion Companion = ManualAppEvents.Companion.INSTANCE;

    void start();

    final class Companion {
        private Companion() {
        }

        static final Companion INSTANCE = new Companion();

        @NotNull
        public final ManualAppEvents create(@NotNull Context context, @NotNull State<UserConfig> currentUser, @NotNull HealthMonitor checkpointSender) {
            // Mode 0 is Context.MODE_PRIVATE, so only this app can read the preference file. The
            // same name yields the same store on every call, so saved values outlive the objects
            // built here.
            final SharedPreferences sharedPrefs = context.getSharedPreferences("zalsaVel-SDK-Manual-App-Events", 0);
            final ManualAppEventsRepositoryImpl repository = new ManualAppEventsRepositoryImpl(sharedPrefs);

            // The repository built on those preferences is handed to the implementation together
            // with the current-user state and the health monitor.
            return new ManualAppEventsImpl(currentUser, checkpointSender, repository);
        }
    }
}
