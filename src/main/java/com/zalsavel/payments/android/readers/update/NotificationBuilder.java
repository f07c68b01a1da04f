package com.zalsavel.payments.android.readers.update;

import android.app.Notification;

/**
 * Hands out the notification to show; factories build it once and return it on every call.
 */
public interface NotificationBuilder {
    Notification build();
}
