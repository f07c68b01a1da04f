/*
 * Registers an observer with the shared NotificationCenter for several notification ids and
 * remembers each pair, so unregisterAll can later remove everything it added in one call.
 */
package com.ixtavex.ypos.terminal.common.util;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import com.ixtavex.ypos.terminal.common.misc.ConnectivityMonitor;

public class ObserversManager {
    private List<Pair<Object, Integer>> observers;

    public void register(NotificationCenter.NotificationObserver observer, int... notificationIds) {
        // The list is created on the first register call, sized to that call's id count, and grows
        // as needed afterwards.
        if (observers == null) {
            observers = new ArrayList<>(notificationIds.length);
        }
        final NotificationCenter notificationCenter = NotificationCenter.getInstance();
        for (int i = 0; i < notificationIds.length; i++) {
            int notificationId = notificationIds[i];
            notificationCenter.addObserver(observer, notificationId);
            observers.add(new Pair<>(observer, notificationId));
            if (notificationId == NotificationCenter.CONNECTIVITY) {
                ConnectivityMonitor.register();
            }
        }
    }

    public void unregister(NotificationCenter.NotificationObserver observer, int notificationId) {
        NotificationCenter.getInstance().removeObserver(observer, notificationId);
        if (observers != null) {
            // A new Pair matches the stored one because androidx Pair compares both members with
            // equals; only the first matching entry is removed.
            observers.remove(new Pair<>(observer, notificationId));
        }
    }


    /** The same as register. */
    public void addObserver(NotificationCenter.NotificationObserver observer, int... notificationIds) {
        register(observer, notificationIds);
    }

    public void unregisterAll() {
        if (!Utilities.isEmptyCollection(observers)) {
            final NotificationCenter notificationCenter = NotificationCenter.getInstance();
            for (int i = 0; i < observers.size(); i++) {
                final Pair<Object, Integer> pair = observers.get(i);
                notificationCenter.removeObserver(pair.first, pair.second);
            }
        }
        // Reset to null so the next register call starts a fresh list.
        observers = null;
    }

}
