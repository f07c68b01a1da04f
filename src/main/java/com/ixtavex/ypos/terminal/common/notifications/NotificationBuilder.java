/*
 * Abstract base keeping a notification's raw payload map and Android context for subclasses, with
 * no copying or checks.
 */
package com.ixtavex.ypos.terminal.common.notifications;

import android.content.Context;

import java.util.Map;

abstract public class NotificationBuilder {
    protected final Map data;
    protected final Context context;

    public NotificationBuilder(Map data, Context context) {
        this.data = data;
        this.context = context;
    }
}
