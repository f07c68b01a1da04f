/*
 * Enumerates notification kinds that Gson maps from the string codes 4, 5 and 6, each constant
 * also keeping that number in type. Every constant overrides the abstract factory, and all three
 * return a DefaultNotificationBuilder over the given map and context.
 */
package com.ixtavex.ypos.terminal.common.notifications;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public enum NotificationType {

    @SerializedName("4")
    SYSTEM(4) {
        @Override
        public NotificationBuilder createNotificationBuilder(Map map, Context context) {
            return new DefaultNotificationBuilder(map, context);
        }
    },
    @SerializedName("5")
    PROMO(5) {
        @Override
        public NotificationBuilder createNotificationBuilder(Map map, Context context) {
            return new DefaultNotificationBuilder(map, context);
        }
    },
    @SerializedName("6")
    INFORMATIVE(6) {
        @Override
        public NotificationBuilder createNotificationBuilder(Map map, Context context) {
            return new DefaultNotificationBuilder(map, context);
        }
    };
    public int type;

    /**
     * Abstract, so any new constant must supply its own builder.
     */
    public abstract NotificationBuilder createNotificationBuilder(Map map, Context context);

    NotificationType(int value) {
        this.type = value;
    }
}
