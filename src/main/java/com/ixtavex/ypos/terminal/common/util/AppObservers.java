/*
 * Counts started activities through the application's lifecycle callbacks. The count rising from
 * zero means the app entered the foreground, and falling back to zero means it left. AppVisibility
 * is updated before listeners are notified.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the app's activities and tells its listeners when the app comes to the foreground (its
 * first started activity) and when it leaves it (its last stopped one).
 */
public class AppObservers implements android.app.Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onForegroundEntered();

        void onForegroundExited();
    }

    private final List<Listener> listeners = new ArrayList<>();
    private int startedCount;

    public AppObservers(android.app.Application application) {
        // Registers itself on construction, so creating the object is enough to start counting.
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the 0 to 1 step fires. When activity A opens B, B starts (count 2) before A stops
        // (count 1), so no exit and re-entry is reported.
        if (startedCount++ == 0) {
            AppVisibility.notifyVisible();
            // Iterating a copy lets a listener add listeners during the callback.
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onForegroundEntered();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The positive check keeps a stop without a matching start from driving the count below
        // zero.
        if (startedCount > 0 && --startedCount == 0) {
            AppVisibility.notifyHidden();
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onForegroundExited();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
