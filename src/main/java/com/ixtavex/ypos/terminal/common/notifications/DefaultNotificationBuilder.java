/*
 * Concrete builder that adds nothing, passing the payload map and context unchanged to
 * NotificationBuilder.
 */
package com.ixtavex.ypos.terminal.common.notifications;

import android.content.Context;

import java.util.Map;

public class DefaultNotificationBuilder extends NotificationBuilder {

    public DefaultNotificationBuilder(Map data, Context context) {
        super(data, context);
    }

}
