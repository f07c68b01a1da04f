/*
 * Receives Firebase Cloud Messaging data messages: it takes the "type" entry of the message's data
 * map, parses it as JSON into a NotificationType with the shared Gson, then logs an error under
 * this class's name.
 */
package com.ixtavex.ypos.terminal.common.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixtavex.ypos.terminal.common.network.json.GsonProvider;
import com.ixtavex.ypos.terminal.common.notifications.NotificationType;
import com.ixtavex.ypos.terminal.common.util.AppLogger;

public class PosFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message without a "type" key gives null here, and Gson's fromJson returns null for a
        // null string.
        String messageJson = remoteMessage.getData().get("type");
        NotificationType notificationType = GsonProvider.getGson().fromJson(messageJson, NotificationType.class);
        //TODO: implement notifications
        AppLogger.logError(PosFcmListenerService.class.getSimpleName(), "not implemented onMessageReceived");
    }
}
